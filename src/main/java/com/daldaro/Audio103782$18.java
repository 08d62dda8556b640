package com.daldaro;

final class Audio103782$18 implements Runnable {
    final Audio103782 owner;
    final AudioItem item;

    Audio103782$18(Audio103782 audio103782, AudioItem audioitem) {
        owner = audio103782;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Gives the same fields as $17 with a null track, except that prepareTrackInfo runs before
        // the fields are filled, not after.
        owner.removeDialog(3);
        Audio103782.clearTrackInfo(owner);
        Audio103782.prepareTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio103782.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
