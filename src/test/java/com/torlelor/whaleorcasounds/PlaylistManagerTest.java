/*
 * Exercises Audio219583_PlaylistManager, driven by started intents, and how the screen uses its
 * saved playlist file. A receiver registered before each test records every manager broadcast as
 * the action's last word plus its STATUS_EXTRA, so a test can compare the whole sequence it heard.
 * Most tests first open and then leave the screen, so it is destroyed before the manager runs.
 * saved() builds a four-track shuffled playlist, installs it as the manager's static playlist and
 * sends SAVE; send() starts the service and settles. Tests then check the broadcasts, the static
 * playlist and getStatus(app).
 */
package com.torlelor.whaleorcasounds;

import static com.torlelor.whaleorcasounds.Audio219583_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The file name the screen loads its playlist from on launch, as
	 * screenOpensSavedPlaylistAndRefreshesIt shows.
	 */
	static final String FILE = "Audio219583_playlist.json";
	AndroidHost host = new AndroidHost();
	Application app = RuntimeEnvironment.getApplication();
	Audio219583 a;
	List<String> heard = new ArrayList<>();

	// Hears the manager's broadcasts as "ACTION STATUS"
	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {PLAYLIST_LOADED_BROADCAST_ACTION, PLAYLIST_NOT_LOADED_BROADCAST_ACTION, PLAYLIST_SAVED_BROADCAST_ACTION, PLAYLIST_EXPANDED_BROADCAST_ACTION, ERROR_BROADCAST_ACTION}) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Everything through the last dot is dropped, so a saved broadcast with no status
				// is heard as "PLAYLIST_SAVED null".
				heard.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(STATUS_EXTRA));
			}
		}, filter);
	}

	@Test
	public void saveThenLoadGivesBackThePlaylist() throws Exception {
		openThenLeave();
		Playlist p = saved("test.json");
		// Clearing the static playlist shows LOAD refills it from the file.
		Audio219583_PlaylistManager.setPlaylist(null);
		send(buildLoadIntent(app, "test.json"));
		assertEquals(List.of("PLAYLIST_SAVED null", "PLAYLIST_LOADED null"), heard);
		Playlist q = Audio219583_PlaylistManager.getPlaylist();
		// matches ignores the current track, so the items, modes, order and index 3 (the URL track
		// saved as current) are each checked.
		assertTrue(q.matches(p));
		assertEquals(p.items, q.items);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
		assertEquals(p.shuffleOrder, q.shuffleOrder);
		assertEquals(3, q.getCurrentIndex());
		assertEquals(PlaylistStatus.LOADED, getStatus(app));
	}

	@Test
	public void screenOpensSavedPlaylistAndRefreshesIt() throws Exception {
		// No saved file: the shipped list and no refresh item
		a = (Audio219583)host.launch();
		// Three rows from the shipped list; with no saved file there is no refresh item, so
		// performing it returns false.
		assertEquals(3, rows().getChildCount());
		assertFalse(a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0));
		saved(FILE);
		leave();
		a = (Audio219583)host.launch();
		// The saved file adds the URL track as a fourth row.
		assertEquals(4, rows().getChildCount());
		assertTrue(((TextView)((ViewGroup)rows().getChildAt(3)).getChildAt(0)).getText().toString().contains("Net Whale"));
		// Refresh shows the spinner, rebuilds the shipped list, then stops the spinner
		assertTrue(a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0));
		MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		host.settle();
		assertNull(refresh.getActionView());
		// The rebuilt list holds the three shipped tracks again, and the EXPANDED broadcast was
		// heard.
		assertEquals(3, rows().getChildCount());
		assertTrue(heard.contains("PLAYLIST_EXPANDED null"));
	}

	@Test
	public void loadOfMissingOldOrUnreadableFile() throws Exception {
		openThenLeave();
		// A missing file is reported as NOT_LOADED, not as an error.
		send(buildLoadIntent(app, "none.json"));
		File file = new File(app.getFilesDir(), "bad.json");
		Files.writeString(file.toPath(), "{\"items\": [");
		// Backdated one minute: with a 30 s max age the file is passed over as NOT_LOADED, while
		// with 90 s it is read, fails to parse and gives ERROR_LOADING.
		file.setLastModified(System.currentTimeMillis() - 60000);
		send(buildLoadIntent(app, "bad.json").putExtra(MAX_AGE_MILLISECS_EXTRA, 30000L));
		send(buildLoadIntent(app, "bad.json").putExtra(MAX_AGE_MILLISECS_EXTRA, 90000L));
		assertEquals(List.of("PLAYLIST_NOT_LOADED null", "PLAYLIST_NOT_LOADED null", "ERROR ERROR_LOADING"), heard);
		assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(app));
	}

	@Test
	public void leavingAfterAnUnreadableSavedPlaylistFailsTheSave() throws Exception {
		// Malformed JSON in the screen's file: opening fails to load it, then leaving fails to
		// save.
		Files.writeString(new File(app.getFilesDir(), FILE).toPath(), "{items:[");
		openThenLeave();
		// Leaving does not settle, so this settle lets the save that follows finish.
		host.settle();
		assertEquals(List.of("ERROR ERROR_LOADING", "ERROR ERROR_SAVING"), heard);
		assertEquals(PlaylistStatus.ERROR_SAVING, getStatus(app));
	}

	@Test
	public void expandWithNoPlaylistFails() throws Exception {
		openThenLeave();
		// EXPAND needs a playlist; without one it reports ERROR_EXPANDING.
		Audio219583_PlaylistManager.setPlaylist(null);
		send(new Intent(EXPAND_ACTION, null, app, Audio219583_PlaylistManager.class).putExtra(FILES_RES_ID_EXTRA, R.array.Audio219583_track_files));
		assertEquals(List.of("ERROR ERROR_EXPANDING"), heard);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus(app));
	}

	// The shipped tracks and a URL track, repeating all, shuffled, at the URL track, saved by SAVE
	private Playlist saved(String file) throws Exception {
		Playlist.Builder b = new Playlist.Builder(app);
		b.name = "Audio219583/playlist_0";
		b.ownerClass = Audio219583.class.getName();
		b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		b.setTracks(new String[] {"whale_song.mp3", "orca_calls.mp3", "humpback_chorus.mp3", "http://127.0.0.1:9/net.mp3"},
				new String[] {"Blue Whale Song", "Orca Calls", "Humpback Chorus", "Net Whale"}, new String[] {"a", "b", "c", "d"},
				new String[] {"asset", "asset", "asset", "url"});
		Playlist p = b.build();
		// The album is changed on the built item, so the round trip must also keep a field set
		// after build.
		p.items.get(3).album = "Live";
		// Shuffled, then made current at the URL track, so the save must keep both the order and
		// the index.
		p.shuffle();
		p.setCurrentIndex(3);
		Audio219583_PlaylistManager.setPlaylist(p);
		send(new Intent(SAVE_ACTION, null, app, Audio219583_PlaylistManager.class).putExtra(FILENAME_EXTRA, file));
		return p;
	}

	private void send(Intent intent) throws Exception {
		app.startService(intent);
		host.settle();
	}

	// Opens the screen, then leaves it so that it doesn't take up what the manager sends
	private void openThenLeave() throws Exception {
		a = (Audio219583)host.launch();
		leave();
	}

	private void leave() {
		// Pause, stop and destroy, in the order the platform uses when a screen closes.
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnPause(a);
		instrumentation.callActivityOnStop(a);
		instrumentation.callActivityOnDestroy(a);
	}

	private ViewGroup rows() {
		return a.findViewById(R.id.recycler);
	}
}
