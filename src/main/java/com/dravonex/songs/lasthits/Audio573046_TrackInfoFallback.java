/*
 * Runnable that shows the info dialog without a lookup result. The fields it sets match what
 * Audio573046_TrackInfoCallback sets for a null trackInfo, so both paths show the same dialog when
 * there is no result.
 */
package com.dravonex.songs.lasthits;

/**
 * Fallback that opens the info dialog with only the title and description; all other fields are
 * blanked.
 */
final class Audio573046_TrackInfoFallback implements Runnable {
    final Audio573046 audio;
    final AudioItem item;

    Audio573046_TrackInfoFallback(Audio573046 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // showDialog(2) comes last, so the dialog reads the fields just set.
        audio.showDialog(2);
    }
}
