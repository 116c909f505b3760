/*
 * Checks Playlist's navigation and matching rules and AudioItem's parceling, plus the screen's own
 * next and previous when the playback service can't be bound. walk() sets a repeat mode and a
 * start index, then feeds a string of steps through advance and previous. After each step it
 * writes the resulting index, prefixed with x when the move was refused, so each assertion reads
 * as a compact trace. marked() finds the rows whose title starts with the current-track marker.
 */
package com.torlelor.whaleorcasounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	static final Playlist.RepeatMode OFF = Playlist.RepeatMode.OFF, ONE = Playlist.RepeatMode.ONE_TRACK, ALL = Playlist.RepeatMode.ALL_TRACKS;

	private static Playlist build(String name, String... files) {
		Playlist.Builder b = new Playlist.Builder(RuntimeEnvironment.getApplication());
		b.name = name;
		b.ownerClass = Audio219583.class.getName();
		// Each file name doubles as title and third field, and every track is an asset.
		return b.setTracks(files, files, files, Collections.nCopies(files.length, "asset").toArray(new String[0])).build();
	}

	// The rows whose title is marked as the current track
	private static List<Integer> marked(Activity a) {
		ViewGroup list = a.findViewById(R.id.recycler);
		List<Integer> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// A title starting with ▶ marks the current track.
			if (((TextView)((ViewGroup)list.getChildAt(i)).getChildAt(0)).getText().toString().startsWith("▶")) {
				rows.add(i);
			}
		}
		return rows;
	}

	// The screen's own fallback when it has no service playlist (as before the bind arrives): here the
	// playback service can't be bound, so the screen never gets it
	@Test
	public void nextAndPrevWithoutServiceMoveTheMarkedRow() throws Exception {
		// Declared unbindable before launch, so the screen's bind never yields the service.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class));
		AndroidHost host = new AndroidHost();
		Activity a = host.launch();
		assertEquals(List.of(), marked(a));
		a.findViewById(R.id.next).performClick();
		a.findViewById(R.id.next).performClick();
		host.settle();
		// Two nexts from no selection: the first marks row 0, the second row 1.
		assertEquals(List.of(1), marked(a));
		a.findViewById(R.id.prev).performClick();
		host.settle();
		assertEquals(List.of(0), marked(a));
		// Moved by the screen itself: nothing plays
		assertEquals(a.getString(R.string.no_track), ((TextView)a.findViewById(R.id.track_title)).getText().toString());
	}

	// From index `from`, takes each step ('+' next, 'c' track completed, '-' previous): the index after each, x when refused
	private static String walk(Playlist p, Playlist.RepeatMode mode, int from, String steps) {
		p.repeatMode = mode;
		p.setCurrentIndex(from);
		StringBuilder out = new StringBuilder();
		for (char c : steps.toCharArray()) {
			boolean moved = c == '-' ? p.previous() : p.advance(c == '+' ? Playlist.AdvanceReason.MANUAL : Playlist.AdvanceReason.COMPLETED);
			// A refused move keeps the index and gets an x, as in "x0".
			out.append(moved ? "" : "x").append(p.getCurrentIndex()).append(' ');
		}
		return out.toString().trim();
	}

	@Test
	public void advanceAndPreviousFollowRepeatMode() {
		Playlist p = build("list", "a", "b", "c");
		// From -1 (nothing current), next goes to 0; previous at 0 is refused under repeat off.
		assertEquals("0 x0", walk(p, OFF, -1, "+-"));
		assertEquals("x-1", walk(p, OFF, -1, "-"));
		// Repeat off: from 1, completion gives 2 and previous 1; at the end, both next and
		// completion are refused.
		assertEquals("2 1 x2 x2", walk(p, OFF, 1, "c-") + " " + walk(p, OFF, 2, "+c"));
		// Repeat one: previous at 0 is refused, completion replays 0 and next still moves to 1; at
		// 2 completion replays 2 and next is refused.
		assertEquals("x0 0 1 2 x2", walk(p, ONE, 0, "-c+") + " " + walk(p, ONE, 2, "c+"));
		// Repeat all wraps both ways: previous from 0 gives 2, and from 2 completion gives 0, then
		// next gives 1.
		assertEquals("2 0 0 1", walk(p, ALL, 0, "-+") + " " + walk(p, ALL, 2, "c+"));
		// Shuffled, the play order is 2, 0, 1
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffleOrder = new ArrayList<>(List.of(2, 0, 1));
		// Moves follow positions in shuffleOrder: from -1, next gives 2, 0, 1, then completion at
		// 1 (last in order) is refused; previous at 2 (first in order) is refused.
		assertEquals("2 0 1 x1 x2", walk(p, OFF, -1, "+++c") + " " + walk(p, OFF, 2, "-"));
		// Repeat one shuffled: at 2 previous is refused, completion replays 2 and next gives 0; at
		// 1 completion replays 1 and next is refused.
		assertEquals("x2 2 0 1 x1", walk(p, ONE, 2, "-c+") + " " + walk(p, ONE, 1, "c+"));
		// Repeat all wraps the order: previous from 2 gives 1, next from 1 gives 2, then previous
		// gives 1.
		assertEquals("1 2 1", walk(p, ALL, 2, "-") + " " + walk(p, ALL, 1, "+-"));
		// A new order holds every track once
		p.shuffle();
		List<Integer> order = new ArrayList<>(p.shuffleOrder);
		Collections.sort(order);
		// Sorted, the new order is exactly 0, 1, 2.
		assertEquals(List.of(0, 1, 2), order);
	}

	@Test
	public void matchesTheSamePlaylistWhateverTheCurrentTrack() {
		Playlist p = build("list", "a", "b");
		Playlist same = build("list", "a", "b");
		same.setCurrentIndex(1);
		// The current index does not affect matching, but name, tracks and ownerClass do, and null
		// never matches.
		assertTrue(p.matches(same));
		assertFalse(p.matches(build("other", "a", "b")));
		assertFalse(p.matches(build("list", "a", "c")));
		same.ownerClass = "Other";
		assertFalse(p.matches(same));
		assertFalse(p.matches(null));
	}

	@Test
	public void audioItemCrossesAParcel() {
		AudioItem item = new AudioItem("Orca Calls", "http://127.0.0.1/orca.mp3", "Clicks", AudioItem.Source.LIVE);
		item.artist = "Ocean Recordings";
		item.year = "2021";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		AudioItem read = parcel.readParcelable(AudioItem.class.getClassLoader(), AudioItem.class);
		parcel.recycle();
		// After the round trip the item equals the original, the unset album stays null, and the
		// LIVE source survives.
		assertEquals(item, read);
		assertNull(read.album);
		assertTrue(read.source.isLive());
	}
}
