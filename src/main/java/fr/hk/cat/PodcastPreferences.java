/*
 * Reads player_type from the default shared preferences as a PlayerType, STREAM when unset; an
 * unknown stored name makes valueOf throw.
 */
package fr.hk.cat;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback preferences.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {}

	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
