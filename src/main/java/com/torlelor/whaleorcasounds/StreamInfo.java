package com.torlelor.whaleorcasounds;

// The status of a Shoutcast stream, as its 7.html page reports it
public class StreamInfo {

	/**
	 * Shared by every caller, so its fields must not be changed.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();

	public int online;
	public int currentListeners;
	public int capacity;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String name = "";

	// The song title ("" when none)
	public String getName() {
		return name;
	}

	// The shared "no info" instance
	public static StreamInfo empty() {
		return EMPTY;
	}

	// Reads "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle" in the body
	public static StreamInfo parse(String html) {
		String lower = html.toLowerCase();
		// The tags are found in the lowercased copy so that <BODY> also matches; the fields are
		// cut from the original text.
		int start = lower.indexOf("<body>") + "<body>".length();
		int end = lower.indexOf("</body>", start);
		// At most 7 parts, so commas in the song title stay in the last field. E.g.
		// "5,1,9,100,4,128,A, B" gives the title "A, B".
		String[] fields = html.substring(start, end).split(",", 7);
		StreamInfo info = new StreamInfo();
		info.currentListeners = Integer.parseInt(fields[0].trim());
		info.online = Integer.parseInt(fields[1].trim());
		info.peakListeners = Integer.parseInt(fields[2].trim());
		info.maxListeners = Integer.parseInt(fields[3].trim());
		// The page gives no separate capacity, so the listener maximum is used.
		info.capacity = info.maxListeners;
		info.bitrate = Integer.parseInt(fields[5].trim());
		info.name = fields[6].trim();
		return info;
	}
}
