package com.dravonex.songs.lasthits;

final class Audio573046$17 implements TrackInfoCallback {
    final Audio573046 audio;
    final AudioItem item;

    Audio573046$17(Audio573046 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio573046.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked rather than left over from a
        // previous track.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio573046.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio573046.access$5500(audio);
        // The fields are filled before showDialog(2), so the dialog shows this track's values.
        audio.showDialog(2);
    }
}
