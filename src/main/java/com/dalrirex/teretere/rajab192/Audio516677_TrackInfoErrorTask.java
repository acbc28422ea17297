/*
 * Closes the delay dialog held by the outer object and shows a long toast saying that track info
 * could not be fetched.
 */
package com.dalrirex.teretere.rajab192;

import android.widget.Toast;

final class Audio516677_TrackInfoErrorTask implements Runnable {
  final Audio516677 outer;

  Audio516677_TrackInfoErrorTask(Audio516677 audio) {
    outer = audio;
  }

  @Override
  public final void run() {
    // 3: delay dialog
    outer.removeDialog(3);
    Toast.makeText(
        outer, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
