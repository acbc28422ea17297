package com.dalrirex.teretere.rajab192;

/**
 * Receives per-track callbacks from a playlist task and forwards them to the owning activity for
 * the item it was created with.
 */
final class Audio516705_AudioItemCallback implements PlaylistTask.TrackListener {

    final AudioItem item;
    final Audio516705 audio;

    Audio516705_AudioItemCallback(Audio516705 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamMetadata metadata) {
        audio.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only a missing or bad status page records the stream uri as the last bad HTML; every
        // other code is ignored.
        if (code == PlaylistTask.ERROR_BAD_STATUS_PAGE || code == PlaylistTask.ERROR_NO_STATUS_PAGE) {
            audio.lastBad7Html = uri;
        }
    }

}
