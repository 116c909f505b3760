package com.torlelor.whaleorcasounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final AndroidHost host = new AndroidHost();
	private final AtomicInteger hits = new AtomicInteger();
	private HttpServer server;
	private String url;

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	// Launches the screen on a saved playlist of one live stream whose server answers 7.html with the page (404 when null)
	private Audio219583 launchLive(String page) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", x -> {
			hits.incrementAndGet();
			x.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.length());
			x.getResponseBody().write(page == null ? new byte[0] : page.getBytes());
			x.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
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
		assertEquals("Track info", menu.getListView().getItemAtPosition(0).toString());
		shadowOf(menu).clickOnItem(0);
		host.settle();
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private static String texts(View v) {
		if (!v.isShown()) {
			return "";
		}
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
		assertEquals("Track info|Live Sea\n\nOrca, Live Hour|Status|Online\nListeners: 5 of 100\nPeak listeners: 12\n"
				+ "Max listeners: 100\nBitrate: 128 kbps|Description|Sea live|OK|",
				trackInfo(launchLive("<html><body>5,1,12,100,4,128,Orca, Live Hour</body></html>")));
	}

	@Test
	public void failingStatusPageShowsBasicInfoWithoutFetchingAgain() throws Exception {
		Audio219583 a = launchLive(null);
		assertEquals("Track info|Live Sea|Description|Sea live|OK|", trackInfo(a));
		assertEquals(url, a.lastErrorHtml);
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("Track info|Live Sea|Description|Sea live|OK|", trackInfo(a));
		assertEquals(1, hits.get());
	}
}
