/*
 * Robolectric tests of setting a track as a ringtone. The first test goes through the first row's
 * context menu and checks that the default ringtone URI leads to a media entry titled like the
 * track, with the asset's exact bytes. The second test starts SetRingtoneService directly with a
 * track the test expects to be unreadable. It listens for both result actions and expects only the
 * error action and no alarm tone.
 */
package com.torlelor.whaleorcasounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private final AndroidHost host = new AndroidHost();

	@Test
	public void contextMenuSetsTheTrackAsRingtone() throws Exception {
		Activity a = host.launch();
		((ViewGroup)a.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
		host.settle();
		// The long press shows the context menu as a dialog, so the latest dialog is that menu.
		// Item 1 is checked by its text before the click, so a reordered menu fails here instead
		// of setting something else.
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("Set as ringtone", menu.getListView().getItemAtPosition(1).toString());
		shadowOf(menu).clickOnItem(1);
		host.settle();
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE);
		// Both the title and the bytes are read through the stored default URI, so the tone must
		// be a real media entry and not only a setting.
		try (Cursor c = a.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.TITLE}, null, null, null);
				InputStream in = a.getContentResolver().openInputStream(uri); InputStream asset = a.getAssets().open("whale_song.mp3")) {
			c.moveToFirst();
			assertEquals("Blue Whale Song", c.getString(0));
			assertArrayEquals(asset.readAllBytes(), in.readAllBytes());
		}
	}

	@Test
	public void unreadableTrackBroadcastsError() throws Exception {
		Activity a = host.launch();
		List<String> actions = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET_BROADCAST_ACTION);
		filter.addAction(SetRingtoneService.ERROR_BROADCAST_ACTION);
		// IntentFilter.match fails when an intent carries a category the filter lacks, so the
		// default category is added to still match intents that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		}, filter);
		a.startService(new Intent(a, SetRingtoneService.class)
				.putExtra(SetRingtoneService.AUDIO_ITEM_EXTRA, new AudioItem("Gone", "gone.mp3", "", AudioItem.Source.ASSET))
				.putExtra(SetRingtoneService.AUDIO_FOLDER_EXTRA, "")
				.putExtra(SetRingtoneService.RINGTONE_TYPE_EXTRA, RingtoneManager.TYPE_ALARM));
		host.settle();
		// The receiver is called only after settling; exactly one error arrives and no success.
		assertEquals(List.of(SetRingtoneService.ERROR_BROADCAST_ACTION), actions);
		// On failure the alarm tone must stay unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
	}
}
