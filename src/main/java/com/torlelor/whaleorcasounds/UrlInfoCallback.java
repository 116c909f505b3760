package com.torlelor.whaleorcasounds;

// Brings an asset's or a web track's ID3 tag to the screen's track info dialog
public class UrlInfoCallback {

	private final Audio219583 activity;
	private final AudioItem item;

	public UrlInfoCallback(Audio219583 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// Shows the tag (on the main thread); null means the track could not be read
	public void onTag(AudioItem tag) {
		// Cleared on both paths, so the screen holds no finished task or pending item.
		activity.infoTask = null;
		activity.trackInfoItem = null;
		if (tag == null) {
			new InfoErrorRunnable(activity, item).run();
			return;
		}
		// The tag's title follows the track's own when they differ
		if (tag.title.length() > 0 && !tag.title.equals(item.title)) {
			String lineSeparator = System.getProperty("line.separator");
			// E.g. the title "Orca call" and the tag "Track 3" give two lines with a blank line
			// between them.
			activity.trackInfoTitle = item.title + lineSeparator + lineSeparator + tag.title;
		} else {
			activity.trackInfoTitle = item.title;
		}
		activity.trackInfoArtist = tag.artist;
		activity.trackInfoAlbum = tag.album;
		activity.trackInfoYear = tag.year;
		// Empty because an asset or web track has no Shoutcast status.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.removeDialog(3);
		// The dialog opens at the top, not at a previous track's scroll position.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
