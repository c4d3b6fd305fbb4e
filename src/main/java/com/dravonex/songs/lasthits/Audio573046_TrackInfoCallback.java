/*
 * Completes a track info lookup for one AudioItem. It removes dialog 3, copies the item's title
 * and description and the lookup's artist, album and year into Audio573046's track info fields,
 * then opens dialog 2.
 */
package com.dravonex.songs.lasthits;

final class Audio573046_TrackInfoCallback implements TrackInfoCallback {
    final Audio573046 audio;
    final AudioItem item;

    Audio573046_TrackInfoCallback(Audio573046 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        // trackInfoTask and trackInfoItem are both cleared here, as in
        // Audio573046_TrackInfoFallback.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked rather than left over from a
        // previous track.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked on this path, and the title and description always
        // come from the item, not from trackInfo.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        // The fields are filled before showDialog(2), so the dialog shows this track's values.
        audio.showDialog(2);
    }
}
