package com.dalrirex.teretere.rajab192;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the user's player settings from the default shared preferences.
 */
public class PodcastPreferences {

	/**
	 * The player type setting, stored under "player_type" as a PlayerType name. It is STREAM
	 * until the user picks another.
	 */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return PlayerType.valueOf(prefs.getString("player_type", PlayerType.STREAM.name()));
	}
}
