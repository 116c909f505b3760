package com.torlelor.whaleorcasounds;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum SourceType { AUTOMATIC }
	public enum AdvanceReason { MANUAL, COMPLETED }

	public String name;
	public String playlistId;
	public String ownerClass;
	public String folder = "";
	public SourceType sourceType;
	public String sessionId;
	public String lastTrackId;
	public List<AudioItem> items = new ArrayList<>();
	// Play order while shuffling
	public List<Integer> shuffleOrder;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	/**
	 * -1 means no current track: getCurrentItem returns null and advance starts at the first track
	 * in play order.
	 */
	private int currentIndex = -1;

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Not checked against the size; an out-of-range index reads as no current track.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int size() {
		return items.size();
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	// The same playlist: same id, owner and tracks, whatever the current track
	public boolean matches(Playlist other) {
		return other != null && ValueComparator.equal(playlistId, other.playlistId) &&
				ValueComparator.equal(ownerClass, other.ownerClass) && items.equals(other.items);
	}

	// A new random play order of all tracks
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	// Moves back in play order; false when there is no track before
	public boolean previous() {
		int count = items.size();
		if (!isValidIndex(currentIndex)) return false;
		// A position in play order, not a list index. E.g. with shuffle order [2,0,1] and current
		// index 0, the position is 1, so previous goes to index 2.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			// Going back from the first track wraps to the last only when repeating all tracks.
			if (repeatMode != RepeatMode.ALL_TRACKS) return false;
			position = count - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	// Moves on in play order; false when playback should stop
	public boolean advance(AdvanceReason reason) {
		int count = items.size();
		if (count == 0) return false;
		if (!isValidIndex(currentIndex)) {
			currentIndex = indexAt(0);
			return true;
		}
		// A completed track plays again when repeating one track
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED) return true;
		// A manual skip moves on even when repeating one track.
		int position = positionOf(currentIndex) + 1;
		if (position >= count) {
			if (repeatMode != RepeatMode.ALL_TRACKS) return false;
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	// The play order is the shuffle order while shuffling
	private boolean isShuffled() {
		if (shuffleMode != ShuffleMode.SHUFFLE) return false;
		// A changed track count rebuilds the order, so positionOf always finds the index; the
		// rebuilt order is freshly shuffled.
		if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
			shuffle();
		}
		return true;
	}

	private int positionOf(int index) {
		return isShuffled() ? shuffleOrder.indexOf(index) : index;
	}

	private int indexAt(int position) {
		return isShuffled() ? shuffleOrder.get(position) : position;
	}

	// Whether the playlist manager has saved this screen's playlist
	public static boolean hasSaved(Context context) {
		// The file name comes from the context's class, so pass the screen itself, not the
		// application context.
		return new File(context.getFilesDir(), context.getClass().getSimpleName() + "_playlist.json").exists();
	}

	public static void reset() {
		// Nothing is kept statically
	}

	public static class Builder {

		public enum Storage { RESOURCES }

		public String name;
		public Storage storage;
		public SourceType sourceType;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClass;
		private final List<AudioItem> items = new ArrayList<>();

		public Builder(Context context) {
		}

		// One track per file, its type as the resource array names it
		public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			items.clear();
			// titles, descriptions and types are read at each file's index, so they must be at
			// least as long as files.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.sourceOf(types[i])));
			}
			return this;
		}

		public Playlist build() {
			Playlist p = new Playlist();
			p.name = name;
			// The name is also the id, so matches() treats playlists with the same name, owner and
			// tracks as one.
			p.playlistId = name;
			p.ownerClass = ownerClass;
			p.sourceType = sourceType;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			// A copy, so later setTracks calls on the builder do not change playlists already
			// built.
			p.items = new ArrayList<>(items);
			return p;
		}
	}
}
