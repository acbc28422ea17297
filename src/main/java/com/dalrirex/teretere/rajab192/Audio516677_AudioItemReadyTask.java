/*
 * Closes the delay dialog, then resets and prepares the track info dialog. It fills the title and
 * description from the audio item, leaves the artist, album, year and shoutcast fields blank,
 * refreshes the fields, sets the shown flag and opens the dialog.
 */
package com.dalrirex.teretere.rajab192;

/** Shows the track info dialog without extended track details. */
final class Audio516677_AudioItemReadyTask implements Runnable {
  final Audio516677 outer;
  final AudioItem item;

  Audio516677_AudioItemReadyTask(Audio516677 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void run() {
    // 3: delay dialog
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.prepareTrackInfoDialog();

    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfo();
    outer.showingTrackInfo = true;
    // 2: track info dialog
    outer.showDialog(2);
  }
}
