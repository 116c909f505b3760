package com.torlelor.whaleorcasounds;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Reads a live stream's Shoutcast status page (7.html at the stream's host and port)
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

	private final StreamInfoCallback callback;

	public StreamInfoTask(StreamInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urls[0]);
			// Same protocol, host and port; getPort() is -1 when the URL names none, which keeps
			// the default port.
			connection = (HttpURLConnection)new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
			// Shoutcast answers browsers with the HTML page
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// 10 s to connect and 10 s for each read, so a silent server ends in the catch and the
			// callback gets null.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					page.write(buffer, 0, count);
				}
			}
			// Parse errors on a malformed page are caught below too and give null.
			return StreamInfo.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			// No status page: the callback shows the basic info
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		callback.onStreamInfo(info);
	}
}
