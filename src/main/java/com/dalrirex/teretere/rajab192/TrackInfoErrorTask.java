/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.dalrirex.teretere.rajab192;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio516710 activity;
	
	TrackInfoErrorTask(Audio516710 activity) {
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// 3 is the track info loading dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
