/*
 * Runnable that swaps Audio103782's metadata progress dialog for the track info dialog when no
 * metadata was fetched. Every info field is filled from the AudioItem alone or left blank.
 */
package com.daldaro;

final class Audio103782_EmptyTrackInfo implements Runnable {
    final Audio103782 owner;
    final AudioItem item;

    Audio103782_EmptyTrackInfo(Audio103782 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Gives the same fields as Audio103782_TrackInfoListener with a null track, except that
        // prepareTrackInfo runs before the fields are filled, not after.
        owner.removeDialog(Audio103782.DIALOG_GET_TRACK_METADATA);
        Audio103782.clearTrackInfo(owner);
        Audio103782.prepareTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed only after every field is set. showingTrackInfo is set before
        // showDialog, so it is already true when the dialog opens.
        Audio103782.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio103782.DIALOG_SHOW_TRACK_INFO);
    }
}
