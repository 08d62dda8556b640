/*
 * Turns a track info result for one AudioItem into Audio103782's dialog fields. It then refreshes
 * the views and opens the info dialog.
 */
package com.daldaro;

final class Audio103782_TrackInfoListener implements TrackInfoListener {
    final Audio103782 owner;
	final AudioItem item;

	Audio103782_TrackInfoListener(Audio103782 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
        // The progress dialog is removed before the info dialog is shown.
        owner.removeDialog(Audio103782.DIALOG_GET_TRACK_METADATA);
        Audio103782.clearTrackInfo(owner);
        // The title and the description always come from the item, even when a track result is
        // present; only artist, album and year come from the result.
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
        // In this path prepareTrackInfo sees the fields already filled and the views already
        // updated.
        Audio103782.prepareTrackInfo(owner);
        owner.showDialog(Audio103782.DIALOG_SHOW_TRACK_INFO);
    }
}
