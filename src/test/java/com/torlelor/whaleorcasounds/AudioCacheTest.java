/*
 * Drives AudioCacheService through explicit started intents, with AndroidHost's settle()
 * delivering each start and waiting until loopers and background work stay idle. A local
 * HttpServer on a free port serves the bundled MP3 or an HTML page depending on the path, and
 * records each request's Accept header. A LocalBroadcastManager receiver collects every cache
 * broadcast into got, and captures the download notification whenever progress arrives. Tests then
 * check the last broadcast of each kind, the files on external storage and the index read back
 * through AudioCacheMap. Two tests use AudioCacheMap directly: trimming that spares a kept entry,
 * and merging an old index file on launch.
 */
package com.torlelor.whaleorcasounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The cache service's intents as Android delivers them, and the screen's start
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AndroidHost host = new AndroidHost();
	/**
	 * Every broadcast heard, in arrival order; last() scans the whole list, so the newest match
	 * wins.
	 */
	private final List<Intent> got = new ArrayList<>();
	private HttpServer server;
	/**
	 * Accept header of the latest request the server handled; null until a request arrives.
	 */
	private String accept;
	/**
	 * Captured at the moment of each PROGRESS broadcast, so a test sees the notification as the
	 * latest progress left it.
	 */
	private Notification progress;

	// Launches the screen, serves an MP3 and an HTML page on 127.0.0.1, notes the cache's broadcasts
	private void serve() throws Exception {
		host.launch();
		byte[] mp3 = app.getAssets().open("whale_song.mp3").readAllBytes();
		// Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			accept = exchange.getRequestHeaders().getFirst("Accept");
			// Any path starting /page gets the HTML body typed text/html, and every other path
			// gets the MP3 as audio/mpeg; downloadRefusesAnHtmlPage relies on this split.
			boolean html = exchange.getRequestURI().getPath().startsWith("/page");
			byte[] body = html ? "<html>Not found</html>".getBytes() : mp3;
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			// The length is known up front, so the body goes out with a fixed Content-Length
			// rather than chunked.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The notification shown when a download's progress comes
		IntentFilter filter = new IntentFilter("com.torlelor.whaleorcasounds.FileDownloader.broadcast.PROGRESS");
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
			filter.addAction("com.torlelor.whaleorcasounds.AudioCache.broadcast." + action);
		}
		// A filter must hold every category an intent names, so adding the default category lets
		// broadcasts carrying it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
				if (intent.getAction().endsWith("PROGRESS")) {
					// Read from the notification manager during the broadcast, before a later post
					// under the same id can replace it.
					progress = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
				}
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Tests that build AudioCacheMap directly never call serve(), so server can still be null
		// here.
		if (server != null) server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	// Starts the cache service with an action for a URL, as the screen does, and lets it finish
	private void start(String action, String url) throws Exception {
		// The action is the shared prefix plus DOWNLOAD or DELETE, the component names the
		// service, and the URL travels in FROM_URI_EXTRA.
		app.startService(new Intent("com.torlelor.whaleorcasounds.AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.FROM_URI_EXTRA, url));
		// Assertions only hold after settle() has handed the start to onStartCommand and all
		// background work has gone quiet.
		host.settle();
	}

	// The last broadcast with that action's last word
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : got) {
			// Later matches overwrite found, and the leading dot means only the whole last word of
			// the action matches.
			if (intent.getAction().endsWith("." + action)) found = intent;
		}
		// Fails with the action as its message when no such broadcast arrived.
		assertNotNull(action, found);
		return found;
	}

	@Test
	public void downloadCachesTheFileSavesTheIndexAndDeleteRemovesIt() throws Exception {
		serve();
		String url = url("/whale_song.mp3");
		start("DOWNLOAD", url);
		String path = last("DOWNLOADED").getStringExtra(AudioCacheService.TO_PATH_EXTRA);
		// The download request must ask for audio through the Accept header.
		assertEquals("audio/*", accept);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "AudioCache"), new File(path).getParentFile());
		assertArrayEquals(app.getAssets().open("whale_song.mp3").readAllBytes(), Files.readAllBytes(new File(path).toPath()));
		// The progress maximum must equal the downloaded file's byte count.
		assertEquals(new File(path).length(), progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// The index is saved with the file downloaded
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.read(app.getFileStreamPath("audio_cache.dat"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(url));
		assertEquals(path, saved.getFilePath(url));

		// Asked again, it is already there
		start("DOWNLOAD", url);
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.TO_PATH_EXTRA));
		// A request already satisfied by the cache must leave the service out of the foreground.
		assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());

		start("DELETE", url);
		assertEquals(path, last("DELETED").getStringExtra(AudioCacheService.TO_PATH_EXTRA));
		// DELETE removes the downloaded file itself, not only its index entry.
		assertFalse(new File(path).exists());
	}

	@Test
	public void downloadRefusesAnHtmlPage() throws Exception {
		serve();
		String url = url("/page.mp3");
		start("DOWNLOAD", url);
		// The error message names the refused content type, and FILE_EXTRA carries the URL.
		assertTrue(last("ERROR").getStringExtra(AudioCacheService.ERROR_MESSAGE_EXTRA).contains("text/html"));
		assertEquals(url, last("ERROR").getStringExtra(AudioCacheService.FILE_EXTRA));
		AudioCacheService service = host.service(AudioCacheService.class);
		// The item is kept with state ERROR, and no file remains at the path it would have used.
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void indexOverItsSizeKeepsAKeptFile() throws Exception {
		// Capacity 1: the second entry puts the map over its size, yet the kept entry and its file
		// must survive.
		AudioCacheMap map = new AudioCacheMap(1, null);
		File kept = new File(map.getCacheDir(), "kept.mp3");
		kept.getParentFile().mkdirs();
		Files.write(kept.toPath(), new byte[] {1});
		// A bare file name is given; the map resolves names under getCacheDir, as
		// openingTheScreenMergesTheOldIndex checks.
		map.setFilePath("http://127.0.0.1/kept.mp3", kept.getName());
		map.setKeep("http://127.0.0.1/kept.mp3", true);
		map.setFilePath("http://127.0.0.1/new.mp3", "new.mp3");
		assertTrue(kept.exists());
		assertTrue(map.containsKey("http://127.0.0.1/kept.mp3"));
	}

	@Test
	public void openingTheScreenMergesTheOldIndex() throws Exception {
		String key = "http://127.0.0.1/orca_calls.mp3";
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setFilePath(key, "orca_calls_1.mp3");
		old.setState(key, CacheItem.CacheState.DOWNLOADED);
		// Written under the old index name, which launching the screen must merge into
		// audio_cache.dat and then delete.
		old.write(app.getFileStreamPath("Audio219583_cache.dat"));
		host.launch();
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		// The map loaded for audio_cache.dat must equal the one the running service holds.
		assertEquals(map, host.service(AudioCacheService.class).cacheMap);
		assertEquals(CacheItem.CacheState.DOWNLOADED, map.getState(key));
		assertEquals(new File(map.getCacheDir(), "orca_calls_1.mp3").getPath(), map.getFilePath(key));
		assertFalse(app.getFileStreamPath("Audio219583_cache.dat").exists());
	}
}
