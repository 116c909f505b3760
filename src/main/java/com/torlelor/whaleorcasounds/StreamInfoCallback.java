package com.torlelor.whaleorcasounds;

// Brings a live stream's status to the screen's track info dialog
public class StreamInfoCallback {

	private final Audio219583 activity;
	private final AudioItem item;

	public StreamInfoCallback(Audio219583 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// Shows the stream info; null means the status page could not be read
	public void onStreamInfo(StreamInfo info) {
		if (info == null) {
			// Remember the failing stream so that the next request shows the basic info at once
			activity.lastErrorHtml = item.url;
			info = StreamInfo.empty();
		}
		// An empty info still opens the dialog with the basic track details.
		activity.showTrackInfo(item, info);
	}
}
