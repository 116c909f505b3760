/*
 * Opens a web track on a background thread, reads its ID3 tag with readTag, and hands the tag to
 * the UrlInfoCallback on the main thread. Any I/O failure hands it null instead.
 */
package com.torlelor.whaleorcasounds;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Reads the ID3 tag at the start of a web track's data
public class UrlInfoTask extends TrackInfoTask<String, AudioItem> {

	private final UrlInfoCallback callback;

	public UrlInfoTask(UrlInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioItem doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			// Only the first parameter is used, as the track's URL.
			connection = (HttpURLConnection)new URL(urls[0]).openConnection();
			// Ten-second limits, so that a silent server cannot hold the task open.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (InputStream in = connection.getInputStream()) {
				return readTag(in);
			}
		} catch (IOException e) {
			// Null tells the callback that the track could not be read.
			return null;
		} finally {
			// Closes the connection after only the tag's bytes were read.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(AudioItem tag) {
		callback.onTag(tag);
	}
}
