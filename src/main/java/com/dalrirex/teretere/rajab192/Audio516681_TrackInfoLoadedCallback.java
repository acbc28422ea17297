/*
 * Callback that takes the title and description from the item and the artist, album and year from
 * the details. It applies those values, marks track info as showing, refreshes the view and then
 * swaps dialog 3 for dialog 2.
 */
package com.dalrirex.teretere.rajab192;

final class Audio516681_TrackInfoLoadedCallback implements InfoCallback {

    final AudioItem item;
    final Audio516681 audio;

    Audio516681_TrackInfoLoadedCallback(Audio516681 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDetailsReady(TrackDetails details) {
        audio.removeDialog(3);
        audio.resetTrackInfo();

        audio.trackInfoTitle = item.title;

        // Null details still open the dialog, with those three fields left empty.
        if (details != null) {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();

        audio.showingTrackInfo = true;
        audio.updateTrackInfoView();
        audio.showDialog(2);
    }

}
