package com.torlelor.whaleorcasounds;

import android.widget.Toast;

// Closes the progress dialog when there is no track to show
public class NoItemRunnable implements Runnable {

	private final Audio219583 activity;

	public NoItemRunnable(Audio219583 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Closes the same dialog as InfoErrorRunnable before the toast says why.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
