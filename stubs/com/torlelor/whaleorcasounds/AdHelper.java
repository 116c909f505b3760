// Stands in for the app's ad service (ads are not rebuilt here): shows no ad.
package com.torlelor.whaleorcasounds;

import android.content.Context;
import android.widget.LinearLayout;

public class AdHelper {

	// Leaves the ad area empty
	public static void showAd(Context context, LinearLayout adLayout) {
	}

	// Nothing to resume
	public static void resumeAds() {
	}
}
