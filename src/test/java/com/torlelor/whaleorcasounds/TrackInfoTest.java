/*
 * Robolectric tests of the track-info dialog opened from the first row's context menu. The dialog
 * is read back as the texts of its shown TextViews, each followed by a bar, so each expected
 * string lists the title, the labels, the values and OK in screen order. Live-stream cases write a
 * saved playlist before launch and answer its status page from a local HttpServer that counts
 * requests. Other cases check that an asset's tag still shows after recreation while background
 * tasks are held back, and while a slow download runs. Any server is stopped after each test.
 */
package com.torlelor.whaleorcasounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final AndroidHost host = new AndroidHost();
	/**
	 * Counts status-page requests, so a test can prove a failed fetch is not repeated.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private HttpServer server;
	private String url;

	@After
	public void stop() {
		if (server != null) {
			// A delay of 0 closes the server at once, without waiting for a handler that is still
			// writing.
			server.stop(0);
		}
	}

	// Launches the screen on a saved playlist of one live stream whose server answers 7.html with the page (404 when null)
	private Audio219583 launchLive(String page) throws Exception {
		// Port 0 lets the system choose a free port, which is read back to build the item URL.
		// Only /7.html has a handler on this server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", x -> {
			hits.incrementAndGet();
			// A length of -1 sends the 404 with no body. Otherwise the length is the page's char
			// count, which equals its byte count only for ASCII pages such as these.
			x.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.length());
			x.getResponseBody().write(page == null ? new byte[0] : page.getBytes());
			x.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		// Written into the files directory before launch, so the screen shows this one LIVE item
		// instead of the shipped tracks.
		Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio219583_playlist.json").toPath(),
				"{name:'Audio219583/playlist_0',folder:'',playerState:Stopped,repeatMode:OFF,shuffleMode:SEQUENTIAL,currentIndex:-1,"
				+ "items:[{title:'Live Sea',url:'" + url + "',description:'Sea live',source:LIVE}]}");
		return (Audio219583)host.launch();
	}

	// Picks "Track info" in the first row's context menu; the texts of the dialog then shown
	private String trackInfo(Audio219583 a) throws Exception {
		((ViewGroup)a.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
		host.settle();
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		// Checks that item 0 is Track info, so a reordered menu fails here instead of opening
		// something else.
		assertEquals("Track info", menu.getListView().getItemAtPosition(0).toString());
		shadowOf(menu).clickOnItem(0);
		host.settle();
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private static String texts(View v) {
		if (!v.isShown()) {
			return "";
		}
		// A Button is a TextView, so OK is listed too. A parent's text comes before its
		// children's, giving depth-first order; for example, a title A and a button OK give
		// "A|OK|".
		String s = v instanceof TextView ? ((TextView)v).getText() + "|" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			s += texts(((ViewGroup)v).getChildAt(i));
		}
		return s;
	}

	@Test
	public void assetTrackShowsItsTag() throws Exception {
		assertEquals("Track info|Blue Whale Song|Artist|Ocean Recordings|Album|Whale Orca Sounds|Year|2020|Description|"
				+ "Slow low moans of a blue whale|OK|", trackInfo((Audio219583)host.launch()));
	}

	@Test
	public void liveStreamShowsItsStatusPage() throws Exception {
		// The page body 5,1,12,100,4,128,Orca, Live Hour is expected as 5 listeners of 100, a peak
		// of 12, a bitrate of 128 and the title Orca, Live Hour. The title keeps its own comma;
		// the values 1 and 4 do not show.
		assertEquals("Track info|Live Sea\n\nOrca, Live Hour|Status|Online\nListeners: 5 of 100\nPeak listeners: 12\n"
				+ "Max listeners: 100\nBitrate: 128 kbps|Description|Sea live|OK|",
				trackInfo(launchLive("<html><body>5,1,12,100,4,128,Orca, Live Hour</body></html>")));
	}

	@Test
	public void failingStatusPageShowsBasicInfoWithoutFetchingAgain() throws Exception {
		Audio219583 a = launchLive(null);
		// With a 404 only the title and the description show, and the failing URL is kept in
		// lastErrorHtml.
		assertEquals("Track info|Live Sea|Description|Sea live|OK|", trackInfo(a));
		assertEquals(url, a.lastErrorHtml);
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("Track info|Live Sea|Description|Sea live|OK|", trackInfo(a));
		// The second open does not fetch again, so the server has counted one request in all.
		assertEquals(1, hits.get());
	}

	@Test
	public void recreateBeforeASavedAssetTracksTagIsReadShowsIt() throws Exception {
		Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio219583_playlist.json").toPath(),
				"{name:'Audio219583/playlist_0',folder:'',playerState:Stopped,repeatMode:OFF,shuffleMode:SEQUENTIAL,currentIndex:-1,"
				+ "items:[{title:'Blue Whale Song',url:'whale_song.mp3',description:'',source:ASSET}]}");
		Audio219583 a = (Audio219583)host.launch();
		((ViewGroup)a.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
		// Idling the main looper lets the context menu dialog show.
		shadowOf(Looper.getMainLooper()).idle();
		// Turned before the tag is read, while the saved playlist loads again in the background
		List<Runnable> held = new ArrayList<>();
		// From here AsyncTasks are only collected in held, so the click and recreate() both happen
		// before any background read finishes.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
		a.recreate();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// After the executor is reset, the held tasks run on the real thread pool and finish
		// against the recreated activity.
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		host.settle();
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Track info|Blue Whale Song|Artist|Ocean Recordings|"));
	}

	// Runs the main looper, and no background work, until the condition holds (10 s at most)
	private static void until(BooleanSupplier condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked once more after the loop, so a timeout fails the test instead
		// of passing silently.
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void assetTrackInfoShowsWhileASlowDownloadRuns() throws Exception {
		Audio219583 a = (Audio219583)host.launch();
		// A server that sends 300 bytes every half second
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/slow.mp3", x -> {
			x.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// 6000 bytes are declared, which is twenty chunks of 300 bytes at half-second gaps, so
			// the body takes about 10 s. A write failing after cancellation ends the loop through
			// the catch.
			x.sendResponseHeaders(200, 6000);
			try {
				for (int i = 0; i < 20; i++) {
					x.getResponseBody().write(new byte[300]);
					x.getResponseBody().flush();
					Thread.sleep(500);
				}
			} catch (Exception e) {
				// The download was cancelled
			}
			x.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
		AudioCacheService cache = host.service(AudioCacheService.class);
		cache.queueDownload(url, false, false, null);
		host.deliverStarts();
		// Waiting for DOWNLOADING makes sure the dialog opens while the download is running.
		until(() -> cache.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
		((ViewGroup)a.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
		// The dialog text is polled until it appears; the download is then still running, so the
		// tag showed during it.
		until(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Track info|Blue Whale Song|"));
		assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(url).state);
		// Cancelling the running download still ends it
		a.startService(new Intent(FileDownloader.FILE_DOWNLOAD_CANCEL_ACTION, null, a, FileDownloader.class).putExtra(FileDownloader.FROM_URI_EXTRA, url));
		host.settle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
	}
}
