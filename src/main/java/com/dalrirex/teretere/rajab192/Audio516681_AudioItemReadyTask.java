/*
 * Runnable that closes dialog 3 and fills the activity's track info from the item alone, blanking
 * artist, album, year and shoutcast, then applies those values and shows dialog 2.
 */
package com.dalrirex.teretere.rajab192;

final class Audio516681_AudioItemReadyTask implements Runnable {

    final AudioItem item;
    final Audio516681 audio;

    Audio516681_AudioItemReadyTask(Audio516681 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.resetTrackInfo();
        // This refresh runs on the just-reset state; the values assigned below go out through
        // applyTrackInfo.
        audio.updateTrackInfoView();

        audio.trackInfoTitle = item.title;

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
