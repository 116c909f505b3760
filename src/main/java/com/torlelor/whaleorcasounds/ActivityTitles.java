/*
 * Looks up a screen's label by joining the package name with its entry in activity_000_classes and
 * asking the package manager for that activity's label.
 */
package com.torlelor.whaleorcasounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityTitles {

	// The label of the screen named at that index of activity_000_classes, "" if none
	public static String getTitle(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classes.length) return "";
		PackageManager pm = context.getPackageManager();
		try {
			ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
			return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			// A name that the package manager does not know as an activity also gives "".
			return "";
		}
	}
}
