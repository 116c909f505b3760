package com.torlelor.whaleorcasounds;

import static com.torlelor.whaleorcasounds.AudioService.PlaybackState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	AndroidHost host = new AndroidHost();
	Audio219583 a;
	AudioService s;

	@Test
	public void tappedTrackPlaysAndSeeks() throws Exception {
		tapRow(1);
		assertEquals(Playing, s.getState());
		assertEquals("Blue Whale Song", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		assertPauseShown(true);
		host.waitSeconds(2.2);
		assertEquals("0:02", text(R.id.time_current));
		// A touch at 80% of the seek bar moves playback there (80% of 5184 ms)
		SeekBar bar = a.findViewById(R.id.seekbar);
		// x sits 80% along the track area between the paddings; the expected 4147 ms is 0.8 × 5184
		// ms, allowed to be within 100 ms.
		float x = bar.getPaddingLeft() + 0.8f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// A DOWN then an UP at the same point counts as a tap at x rather than a drag.
			bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0));
		}
		host.settle();
		assertTrue(Math.abs(s.getPosition() - 4147) < 100);
		assertEquals("0:04", text(R.id.time_current));
	}

	@Test
	public void completionMovesOnByRepeatAndShuffle() throws Exception {
		// Repeat off: the last track ends playback
		tapRow(3);
		// Row 3 is the last track and 4.5 s outlasts it; with repeat off nothing follows, so the
		// title is blank.
		host.waitSeconds(4.5);
		assertEquals(Stopped, s.getState());
		assertEquals("", text(R.id.track_title));
		// Repeat one: the track plays again
		menu(R.id.repeat_mode_single);
		tapRow(2);
		host.waitSeconds(3.5);
		assertEquals(Playing, s.getState());
		// Index 1 is row 2: repeat one restarts the same track, so the position is back under 1 s.
		assertEquals(1, s.getPlaylist().getCurrentIndex());
		assertTrue(s.getPosition() < 1000);
		// Repeat all: after the last comes the first
		menu(R.id.repeat_mode_all);
		tapRow(3);
		// With repeat all, completing row 3 wraps round to row 1.
		host.waitSeconds(4.5);
		assertEquals("Blue Whale Song", text(R.id.track_title));
		// Shuffle: the next in shuffle order
		menu(R.id.shuffle_mode_on);
		host.waitSeconds(5);
		List<Integer> order = s.getPlaylist().shuffleOrder;
		// After 5 s the track at index 0 completes; the expected next is whatever follows 0 in
		// shuffleOrder, wrapping with % 3.
		assertEquals(order.get((order.indexOf(0) + 1) % 3).intValue(), s.getPlaylist().getCurrentIndex());
		assertEquals(Playing, s.getState());
	}

	@Test
	public void pauseBlinksTimeAndPlayResumes() throws Exception {
		tapRow(1);
		host.waitSeconds(1.5);
		a.findViewById(R.id.pause).performClick();
		host.settle();
		assertEquals(Paused, s.getState());
		assertPauseShown(false);
		int at = s.getPosition();
		Set<Integer> seen = new HashSet<>();
		// Four samples 0.3 s apart must catch the paused time both shown and hidden, while the
		// position stays fixed.
		for (int i = 0; i < 4; i++) {
			host.waitSeconds(0.3);
			seen.add(a.findViewById(R.id.time_current).getVisibility());
		}
		assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), seen);
		assertEquals(at, s.getPosition());
		a.findViewById(R.id.play).performClick();
		host.waitSeconds(1);
		assertEquals(Playing, s.getState());
		assertPauseShown(true);
		// One second of playing must move the position by at least 900 ms.
		assertTrue(s.getPosition() >= at + 900);
		assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void unplayableTrackShowsItsError() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		server.start();
		try {
			// A saved playlist holding a URL track that answers 404, opened by the screen
			a = (Audio219583)host.launch();
			Playlist.Builder b = new Playlist.Builder(a);
			b.name = "Audio219583/playlist_0";
			b.ownerClass = Audio219583.class.getName();
			b.setTracks(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/net.mp3"}, new String[] {"Net Whale"}, new String[] {""}, new String[] {"url"});
			Audio219583_PlaylistManager.setPlaylist(b.build());
			// SAVE writes the playlist to the file the screen loads the next time it opens.
			a.startService(new Intent(Audio219583_PlaylistManager.SAVE_ACTION, null, a, Audio219583_PlaylistManager.class)
					.putExtra(Audio219583_PlaylistManager.FILENAME_EXTRA, "Audio219583_playlist.json"));
			host.settle();
			// Leaving the screen, then opening it again
			Instrumentation leave = ShadowInstrumentation.getInstrumentation();
			leave.callActivityOnPause(a);
			leave.callActivityOnStop(a);
			leave.callActivityOnDestroy(a);
			tapRow(1);
			assertEquals(Stopped, s.getState());
			assertEquals("Unable to play Net Whale", text(R.id.track_title));
			assertPauseShown(false);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void nextBeforeAnyPlaylistStaysStopped() {
		// Built without the host, so no screen and no playlist exist when NEXT arrives.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.onStartCommand(new Intent(AudioService.NEXT_ACTION), 0, 1);
		assertEquals(Stopped, service.getState());
	}

	// Opens the screen when it is not open, then taps row n
	private void tapRow(int n) throws Exception {
		// isDestroyed covers tests that close the screen through Instrumentation.
		if (a == null || a.isDestroyed()) {
			a = (Audio219583)host.launch();
		}
		((ViewGroup)a.findViewById(R.id.recycler)).getChildAt(n - 1).performClick();
		host.settle();
		// The service instance exists only once the tap has started or bound it, so it is read
		// after settle.
		s = host.service(AudioService.class);
	}

	private void menu(int id) throws Exception {
		// Acts as if the options menu item were chosen, without opening the menu.
		a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		host.settle();
	}

	private void assertPauseShown(boolean pause) {
		assertEquals(pause, a.findViewById(R.id.pause).isShown());
		assertEquals(!pause, a.findViewById(R.id.play).isShown());
	}

	private String text(int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}
}
