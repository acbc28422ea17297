package com.dalrirex.teretere.rajab192;

/** Shows the track info dialog once the track details are loaded. */
final class Audio516677_TrackInfoLoadedCallback implements InfoCallback {
  final Audio516677 outer;
  final AudioItem item;

  Audio516677_TrackInfoLoadedCallback(Audio516677 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void onDetailsReady(final TrackDetails details) {
    // 3: delay dialog
    outer.removeDialog(3);
    outer.clearTrackInfo();

    outer.trackInfoTitle = item.title;
    // A null details object falls back to empty strings, so the dialog still shows the title and
    // description.
    if (details != null) {
      outer.trackInfoArtist = details.artist;
      outer.trackInfoAlbum = details.album;
      outer.trackInfoYear = details.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.refreshTrackInfo();
    outer.showingTrackInfo = true;
    // Here the fields are filled before the dialog is prepared, which is the reverse of the order
    // in Audio516677_AudioItemReadyTask.
    outer.prepareTrackInfoDialog();
    // 2: track info dialog
    outer.showDialog(2);
  }
}
