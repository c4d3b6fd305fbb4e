/*
 * Runnable for a lookup that failed: it removes dialog 3 and shows a long toast, but leaves
 * trackInfoTask, trackInfoItem and the track info fields as they were.
 */
package com.dravonex.songs.lasthits;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be obtained.
 */
final class Audio573046_TrackInfoFailure implements Runnable {
    final Audio573046 audio;

    Audio573046_TrackInfoFailure(Audio573046 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
