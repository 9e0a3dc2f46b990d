/*
 * Reads the player type from the default shared preferences and falls back to STREAM when the key
 * is absent.
 */
package com.lormebex.mysetig;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public final class PodcastPreferences
{
	private static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences()
	{
	}

	/**
	 * The stored player type; STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		// valueOf needs the stored string to be exactly the name of a PlayerType constant; any
		// other string throws IllegalArgumentException.
		return (PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name())));
	}
}
