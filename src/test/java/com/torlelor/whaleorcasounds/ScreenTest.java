/*
 * Robolectric tests of the main screen as first shown: the rows of the three shipped tracks, the
 * empty track panel, the title, and the options menu with its mode choices. A further test checks
 * that a track-info dialog that is open is shown again after the activity is recreated. Menu
 * choices are made through the window's options-panel action, as the menu key would make them. The
 * chosen modes are then read back from the AudioActivity shared preferences.
 */
package com.torlelor.whaleorcasounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import com.android.internal.view.menu.MenuItemImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private final AndroidHost host = new AndroidHost();

	/**
	 * The list's children are the row views laid out, so the counts below are of shown rows.
	 */
	private static ViewGroup list(Activity a) {
		return a.findViewById(R.id.recycler);
	}

	private static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	@Test
	public void launchListsTheShippedTracks() throws Exception {
		Activity a = host.launch();
		String[] titles = {"Blue Whale Song", "Orca Calls", "Humpback Chorus"};
		assertEquals(3, list(a).getChildCount());
		for (int i = 0; i < 3; i++) {
			// The first child of each row holds the track title.
			assertEquals(titles[i], ((TextView)((ViewGroup)list(a).getChildAt(i)).getChildAt(0)).getText().toString());
		}
		assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
		assertEquals("0:00", text(a, R.id.time_current));
		// The track title stands out from the controls' panel
		int panel = ((ColorDrawable)a.findViewById(R.id.music_controls).getBackground()).getColor();
		assertNotEquals(panel, ((TextView)a.findViewById(R.id.track_title)).getCurrentTextColor());
	}

	@Test
	public void opensWithTitleAndMenu() throws Exception {
		Activity a = host.launch();
		assertEquals("Whale Orca Sounds", a.getTitle().toString());
		Menu menu = shadowOf(a).getOptionsMenu();
		MenuItem share = menu.findItem(R.id.share);
		// requiresActionButton holds when share is set to show as an action always, never only in
		// the overflow.
		assertTrue(((MenuItemImpl)share).requiresActionButton());
		assertNotNull(share.getIcon());
		// No saved playlist: nothing to refresh
		assertNull(menu.findItem(R.id.refresh));
		// The mode choices are checked by the saved modes and change them
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.repeat_mode_all, 0);
		a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.shuffle_mode_on, 0);
		host.settle();
		// The menu is fetched again after settling, so the check marks are read as prepared after
		// the choices.
		menu = shadowOf(a).getOptionsMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		// The repeat choice is stored as the name ALL_TRACKS under REPEAT_MODE.
		assertEquals("ALL_TRACKS", a.getSharedPreferences("com.torlelor.whaleorcasounds.AudioActivity", 0).getString("REPEAT_MODE", null));
	}

	@Test
	public void recreateKeepsTrackInfo() throws Exception {
		Activity a = host.launch();
		list(a).getChildAt(1).performLongClick();
		host.settle();
		// Row 1 is the second track, Orca Calls, and item 0 of its context menu opens the
		// track-info dialog.
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
		host.settle();
		Dialog before = ShadowDialog.getLatestDialog();
		assertTrue(before.isShowing());
		a.recreate();
		host.settle();
		Dialog after = ShadowDialog.getLatestDialog();
		// Recreation must close the old dialog and show a new one for the same track, so the
		// dialog is rebuilt from state kept across recreate().
		assertNotSame(before, after);
		assertFalse(before.isShowing());
		assertTrue(after.isShowing());
		assertEquals("Orca Calls", ((TextView)after.findViewById(R.id.title_text)).getText().toString());
	}
}
