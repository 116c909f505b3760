package com.torlelor.whaleorcasounds;

import android.content.Context;

public class PodcastPreferences {

	// No setting chooses another player, so it is always the default
	public static PlayerType getPlayerType(Context context) {
		// Never null, so callers can switch on it directly.
		return PlayerType.STREAM;
	}
}
