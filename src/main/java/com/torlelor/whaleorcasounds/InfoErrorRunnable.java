package com.torlelor.whaleorcasounds;

import android.widget.Toast;

// Closes the progress dialog and tells the user that the track's info could not be read
public class InfoErrorRunnable implements Runnable {

	/**
	 * The screen owns the dialog and the toast that this runnable closes and shows.
	 */
	private final Audio219583 activity;
	private final AudioItem item;

	public InfoErrorRunnable(Audio219583 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		// The track's title fills the message's placeholder, so the user sees which track failed.
		Toast.makeText(activity, activity.getString(R.string.unable_to_read_track_info, item.title), Toast.LENGTH_LONG).show();
	}
}
