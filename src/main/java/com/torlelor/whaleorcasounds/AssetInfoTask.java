/*
 * Opens the first given asset descriptor as a stream in doInBackground, parses it with readTag and
 * passes the result to the callback in onPostExecute.
 */
package com.torlelor.whaleorcasounds;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

// Reads the ID3 tag of a track shipped in the assets
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {

	private final UrlInfoCallback callback;

	public AssetInfoTask(UrlInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... files) {
		// Only files[0] is read, and try-with-resources closes the stream even when readTag
		// throws.
		try (InputStream in = files[0].createInputStream()) {
			return readTag(in);
		} catch (IOException e) {
			// A read failure reaches the callback as a null tag.
			return null;
		}
	}

	@Override
	protected void onPostExecute(AudioItem tag) {
		callback.onTag(tag);
	}
}
