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
  public final void onError(final String uri, final int code) {
    // A missing or bad status page keeps the stream uri, and every other code is ignored.
    switch (code) {
    case PlaylistTask.ERROR_BAD_STATUS_PAGE:
    case PlaylistTask.ERROR_NO_STATUS_PAGE:
      outer.lastBadHtml = uri;
      break;
    }
  }
}
