/*
 * Describes one track of a playlist and can be passed between components as a Parcelable. The
 * source decides how the url is read: for an asset it is the file name, otherwise a web address,
 * and only non-live web tracks count as downloadable. isSameTrack matches tracks by normalized
 * address, ignoring case and trailing slashes, while equals compares every field.
 */
package com.torlelor.whaleorcasounds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

public class AudioItem implements Parcelable {

	// Where a track comes from
	public enum Source {
		ASSET, URL, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	public String title;
	public String url;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Source source;

	public AudioItem(String title, String url, String description, Source source) {
		this.title = title;
		this.url = url;
		this.description = description;
		this.source = source;
	}

	// A track shipped in the assets (url is the file name)
	public boolean isAsset() {
		return source == Source.ASSET;
	}

	// A track with a web address
	public boolean hasUrl() {
		// An asset never counts as having a web address, even when its url is set.
		return source != Source.ASSET && url != null && url.length() > 0;
	}

	// A web track that is not a live stream
	public boolean isDownloadable() {
		return hasUrl() && !source.isLive();
	}

	public static AudioItem empty() {
		return new AudioItem("", null, "", Source.URL);
	}

	public static String normalizeUrl(String url) {
		// Example: " ab/c// " trims to "ab/c//", then loses both slashes to give "ab/c"; null
		// gives "".
		String s = url != null ? url.trim() : "";
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	// The same track when the normalized addresses match
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// A null item or null url on either side gives false, so two url-less tracks never match.
		return a != null && b != null && a.url != null && b.url != null &&
				normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	// The track type as the resource array names it: asset, url or live
	public static Source sourceOf(String type) {
		// Locale.ROOT keeps upper-casing independent of the device language; "live" gives LIVE,
		// and a name outside the enum throws IllegalArgumentException.
		return Source.valueOf(type.toUpperCase(Locale.ROOT));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AudioItem)) return false;
		AudioItem that = (AudioItem)o;
		return Objects.equals(title, that.title) && Objects.equals(url, that.url) &&
				Objects.equals(description, that.description) && Objects.equals(album, that.album) &&
				Objects.equals(artist, that.artist) && Objects.equals(year, that.year) && source == that.source;
	}

	@Override
	public int hashCode() {
		return Objects.hash(title, url, description, album, artist, year, source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		// A null source is written as a null string, which createFromParcel turns back into null.
		dest.writeString(source != null ? source.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads in the same order writeToParcel writes; the source is passed as null here and
			// set from the seventh string below.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			String source = in.readString();
			item.source = source != null ? Source.valueOf(source) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
