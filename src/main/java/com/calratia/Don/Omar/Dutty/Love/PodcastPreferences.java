/*
 * Always answers PlayerType.STREAM, and the context is never read.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.content.Context;

/**
 * The audio screens' player settings.
 */
public class PodcastPreferences {

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
