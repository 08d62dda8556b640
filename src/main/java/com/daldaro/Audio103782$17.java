package com.daldaro;

final class Audio103782$17 implements TrackInfoListener {
    final Audio103782 owner;
	final AudioItem item;

	Audio103782$17(Audio103782 audio103782, AudioItem audioitem) {
		owner = audio103782;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio103782.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null track still opens the info dialog, with artist, album and year blank rather than
        // null; shoutcast is always blank here.
        if (track != null) {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio103782.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio103782.prepareTrackInfo(owner);
        owner.showDialog(2);
    }
}
