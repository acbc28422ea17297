package com.dalrirex.teretere.rajab192;

/**
 * Receives per-track callbacks from a playlist task and forwards them to the owning activity for
 * the item it was created with.
 */
final class Audio516681_AudioItemCallback implements PlaylistTask.TrackListener {

    final AudioItem item;
    final Audio516681 audio;

    Audio516681_AudioItemCallback(Audio516681 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamMetadata sm) {
        audio.showTrackInfo(item, sm);
    }

    @Override
    public final void onError(String fileName, int flags) {
        // Only flags -1 and -3 record the file name as the last bad HTML; every other flag value
        // is ignored.
        if (flags == -3 || flags == -1) {
            audio.lastBadHtml = fileName;
        }
    }

}
