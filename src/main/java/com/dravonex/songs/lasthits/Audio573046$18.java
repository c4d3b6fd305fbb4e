package com.dravonex.songs.lasthits;

/**
 * Fallback that opens the info dialog with only the title and description; all other fields are
 * blanked.
 */
final class Audio573046$18 implements Runnable {
    final Audio573046 audio;
    final AudioItem item;

    Audio573046$18(Audio573046 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio573046.access$5300(audio);
        Audio573046.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio573046.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
