package com.torlelor.whaleorcasounds;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

public class ThemeUtils {

	// The resource id that the theme attribute points to, 0 if none
	public static int resolveAttr(Context context, int attr) {
		// Resolved against the context's current theme.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		// The id is read before recycling, because the array cannot be used afterwards.
		a.recycle();
		return resId;
	}

	// A new theme with the given style applied
	public static Resources.Theme getTheme(Context context, int styleRes) {
		Resources.Theme theme = context.getResources().newTheme();
		// true lets the style override attributes already in the theme.
		theme.applyStyle(styleRes, true);
		return theme;
	}

	public static int getPrimaryColor(Resources.Theme theme) {
		// 0 (transparent) when the theme sets no primary colour.
		return getColor(theme.obtainStyledAttributes(new int[] { R.attr.colorPrimary }), 0);
	}

	public static int getAccentColor(Resources.Theme theme, int defaultColor) {
		return getColor(theme.obtainStyledAttributes(new int[] { R.attr.colorAccent }), defaultColor);
	}

	// The colour that the attribute names in the context's theme
	public static int getColorAttr(Context context, int attr) {
		return getColor(context.obtainStyledAttributes(new int[] { attr }), 0);
	}

	/**
	 * Recycles the array, so each caller must pass a freshly obtained one.
	 */
	private static int getColor(TypedArray a, int defaultColor) {
		int color = a.getColor(0, defaultColor);
		a.recycle();
		return color;
	}
}
