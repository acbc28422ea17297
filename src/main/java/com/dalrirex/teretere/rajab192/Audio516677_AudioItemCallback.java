package com.dalrirex.teretere.rajab192;

/** Listener for fetching the track info of an audio item. */
final class Audio516677_AudioItemCallback implements PlaylistTask.TrackListener {
  final Audio516677 outer;
  final AudioItem item;

  Audio516677_AudioItemCallback(Audio516677 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(final StreamMetadata metadata) {
    // The item captured when the listener was created is passed along with the metadata.
    outer.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(final String lastHtml, final int errorCode) {
    // Error codes -3 and -1 keep the last HTML received, and every other code is ignored.
    switch (errorCode) {
    case -3:
    case -1:
      outer.lastBadHtml = lastHtml;
      break;
    }
  }
}
