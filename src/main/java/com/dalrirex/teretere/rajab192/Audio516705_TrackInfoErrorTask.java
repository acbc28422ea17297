/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.dalrirex.teretere.rajab192;

import android.widget.Toast;

final class Audio516705_TrackInfoErrorTask implements Runnable {

    final Audio516705 audio;

    Audio516705_TrackInfoErrorTask(Audio516705 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
