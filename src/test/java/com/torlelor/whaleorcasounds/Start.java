package com.torlelor.whaleorcasounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The start: launches the app through the host, prints the screen, then takes taps from standard input,
// one a line, printing the screen after each:
//   N               taps row N of the list (1 is the first row)
//   play, next, ... clicks the view with that id; an options-menu item id (share, stop, ...) selects it
//   hold N TEXT     opens row N's context menu and picks the item whose title starts with TEXT
//   OK, Cancel, ... presses the shown dialog's button with that text
//   wait S          lets S seconds of playback pass
@RunWith(RobolectricTestRunner.class)
public class Start {
	private AndroidHost host;
	private Activity activity;
	private int toasts;

	public static void main(String[] args) {
		// Robolectric needs its sandbox, which its JUnit runner sets up
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Robolectric leaves a non-daemon thread behind
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		host = new AndroidHost();
		activity = host.launch();
		show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Reading goes on until end of input; blank lines neither tap nor print.
		for (String line; (line = in.readLine()) != null; ) {
			if (line.trim().isEmpty()) continue;
			System.out.println("> " + line.trim());
			tap(line.trim());
			host.settle();
			show();
		}
	}

	private void tap(String line) throws Exception {
		// At most three words, so the hold text keeps its spaces: "hold 2 Set as ringtone" gives
		// hold, 2 and "Set as ringtone".
		String[] words = line.split("\\s+", 3);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Shown dialog buttons are tried first against the whole line, ignoring case, so they win
		// over rows and ids.
		Button button = dialog != null && dialog.isShowing() ? button(dialog.getWindow().getDecorView(), line) : null;
		if (button != null) {
			button.performClick();
		} else if (words[0].matches("\\d+")) {
			// A number outside the int range, or a non-numeric wait or hold argument, throws and
			// ends the run.
			click(row(Integer.parseInt(words[0])));
		} else if (words[0].equals("wait") && words.length > 1) {
			host.waitSeconds(Double.parseDouble(words[1]));
		} else if (words[0].equals("hold") && words.length > 1) {
			hold(row(Integer.parseInt(words[1])), words.length > 2 ? words[2] : "");
		} else {
			// getIdentifier gives 0 for an unknown name; a bare wait or hold with nothing after it
			// also ends up here.
			int id = activity.getResources().getIdentifier(words[0], "id", activity.getPackageName());
			View view = id != 0 ? activity.findViewById(id) : null;
			// Menu item ids have no view in the layout, so a known id without a view is taken as a
			// menu item.
			if (view != null) {
				click(view);
			} else if (id != 0) {
				// As the menu key would: the window creates and prepares the options menu, then selects the item
				activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
			} else {
				System.out.println("(no view or menu item " + words[0] + ")");
			}
		}
	}

	// A shown dialog button with this text
	private static Button button(View view, String text) {
		if (view instanceof Button && view.isShown() && ((Button)view).getText().toString().equalsIgnoreCase(text)) {
			return (Button)view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			Button button = button(((ViewGroup)view).getChildAt(i), text);
			if (button != null) {
				return button;
			}
		}
		return null;
	}

	private View row(int n) {
		ViewGroup list = activity.findViewById(R.id.recycler);
		// Rows count from 1; out of range gives null, which click and hold report.
		return n >= 1 && n <= list.getChildCount() ? list.getChildAt(n - 1) : null;
	}

	private void click(View view) {
		if (view != null && view.isShown()) {
			view.performClick();
		} else {
			System.out.println("(not shown)");
		}
	}

	// A long press shows the context menu as a dialog: pick its item
	private void hold(View row, String text) throws Exception {
		if (row == null || !row.performLongClick()) {
			System.out.println("(no context menu)");
			return;
		}
		host.settle();
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// The first item whose title starts with the text is picked; an empty text picks item
			// 0.
			if (String.valueOf(items.getItemAtPosition(i)).startsWith(text)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		System.out.println("(no menu item " + text + ")");
		// The menu is closed so it is not printed or searched for buttons on the next line.
		menu.dismiss();
	}

	// Prints what the screen shows
	private void show() {
		System.out.println("== " + activity.getTitle() + " ==");
		ViewGroup list = activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Numbers are right-aligned to two places, e.g. " 1. Blue Whale Song | ...".
			System.out.println(String.format("%2d. %s", i + 1, String.join(" | ", texts(list.getChildAt(i), new ArrayList<>()))));
		}
		System.out.println("Track: " + text(R.id.track_title) + "  " + text(R.id.time_current) + " / " + text(R.id.time_total));
		SharedPreferences modes = activity.getSharedPreferences("com.torlelor.whaleorcasounds.AudioActivity", Activity.MODE_PRIVATE);
		System.out.println("Shuffle: " + modes.getString("PLAYLIST_MODE", "SEQUENTIAL") + "  Repeat: " + modes.getString("REPEAT_MODE", "OFF")
				+ "  Button: " + (activity.findViewById(R.id.pause).isShown() ? "pause" : "play"));
		// Only toasts shown since the last print count, and of those only the latest text is
		// printed.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + String.join(" | ", texts(dialog.getWindow().getDecorView(), new ArrayList<>())));
		}
		// getNextStartedActivity takes each intent off the queue, so every start is printed once.
		for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
			System.out.println("Opens: " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "")
					+ (intent.hasExtra(Intent.EXTRA_TEXT) ? " \"" + intent.getStringExtra(Intent.EXTRA_TEXT) + "\"" : ""));
		}
	}

	private String text(int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	// The texts of the shown text views (buttons in brackets) and list items under a view
	private static List<String> texts(View view, List<String> out) {
		if (!view.isShown()) {
			return out;
		}
		if (view instanceof ListView) {
			ListView list = (ListView)view;
			for (int i = 0; i < list.getCount(); i++) {
				out.add(String.valueOf(list.getItemAtPosition(i)));
			}
		} else if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
			String text = ((TextView)view).getText().toString();
			out.add(view instanceof Button ? "[" + text + "]" : text);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				texts(((ViewGroup)view).getChildAt(i), out);
			}
		}
		return out;
	}
}
