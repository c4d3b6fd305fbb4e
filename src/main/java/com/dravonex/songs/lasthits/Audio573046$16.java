package com.dravonex.songs.lasthits;

final class Audio573046$16 implements AudioLoader.AudioLoadCallback {
    final Audio573046 audio;
    final AudioItem item;

    Audio573046$16(Audio573046 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onAudioLoaded(AudioLoadResult audioloadresult) {
        Audio573046.access$3300(audio, item, audioloadresult);
    }

    @Override
    public final void onLoadError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBadHtml; other error codes are ignored.
        switch (i) {
        case -3: 
        case -1: 
            audio.lastBadHtml = s;
            return;
        }
    }
}
