/*
 * Bridges AudioLoader.AudioLoadCallback to Audio573046 for one item: a loaded result goes to
 * showTrackInfo together with that item, while an error only stores its message.
 */
package com.dravonex.songs.lasthits;

final class Audio573046_TrackInfoLoadCallback implements AudioLoader.AudioLoadCallback {
    final Audio573046 audio;
    final AudioItem item;

    Audio573046_TrackInfoLoadCallback(Audio573046 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onAudioLoaded(AudioLoadResult result) {
        // The stored item pairs the result with the track that asked for it.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onLoadError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; other error codes are ignored.
        switch (code) {
        case -3: 
        case -1: 
            audio.lastBadHtml = message;
            return;
        }
    }
}
