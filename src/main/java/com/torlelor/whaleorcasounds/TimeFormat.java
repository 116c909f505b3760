/*
 * Turns a millisecond duration into clock text, dropping any fraction of a second.
 */
package com.torlelor.whaleorcasounds;

import java.util.Locale;

public class TimeFormat {

	// "m:ss", or "h:mm:ss" from an hour on
	public static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		// For example, 3,725,000 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds,
		// printed as 1:02:05.
		int minutes = seconds / 60 % 60;
		seconds %= 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
