package com.torlelor.whaleorcasounds;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

// The common base of the tasks that read a track's info, so that the screen can cancel any of them
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	// Reads the title, artist, album and year of the ID3v2.3/2.4 tag at the start of the stream
	// (fields are "" when missing)
	static AudioItem readTag(InputStream stream) throws IOException {
		AudioItem tag = new AudioItem("", null, "", null);
		tag.artist = "";
		tag.album = "";
		tag.year = "";
		DataInputStream in = new DataInputStream(stream);
		byte[] header = new byte[10];
		// A stream shorter than 10 bytes ends in an EOFException.
		in.readFully(header);
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return tag;
		}
		// The major version byte: frame sizes are syncsafe only from version 4 on.
		int version = header[3];
		// The tag size leaves out the 10-byte header and uses 7 bits per byte; e.g. bytes 00 00 02
		// 01 give 2·128 + 1 = 257.
		byte[] body = new byte[syncsafe(header, 6)];
		in.readFully(body);
		// Walk the frames: 4-byte id, 4-byte size (syncsafe in 2.4), 2 flag bytes
		int pos = 0;
		// A zero byte starts the padding after the last frame.
		while (pos + 10 <= body.length && body[pos] != 0) {
			String id = new String(body, pos, 4, StandardCharsets.ISO_8859_1);
			int size = version >= 4 ? syncsafe(body, pos + 4) : ((body[pos + 4] & 0xff) << 24) |
					((body[pos + 5] & 0xff) << 16) | ((body[pos + 6] & 0xff) << 8) | (body[pos + 7] & 0xff);
			pos += 10;
			// An empty or oversized frame stops the walk instead of reading past the tag.
			if (size <= 0 || pos + size > body.length) {
				break;
			}
			if (id.equals("TIT2")) {
				tag.title = readText(body, pos, size);
			} else if (id.equals("TPE1")) {
				tag.artist = readText(body, pos, size);
			} else if (id.equals("TALB")) {
				tag.album = readText(body, pos, size);
			} else if (id.equals("TYER") || id.equals("TDRC")) {
				tag.year = readText(body, pos, size);
			}
			pos += size;
		}
		return tag;
	}

	/**
	 * At most 2^28 − 1, so the size is never negative.
	 */
	private static int syncsafe(byte[] b, int offset) {
		return ((b[offset] & 0x7f) << 21) | ((b[offset + 1] & 0x7f) << 14) | ((b[offset + 2] & 0x7f) << 7) | (b[offset + 3] & 0x7f);
	}

	// A text frame: encoding byte (0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8), then the text
	private static String readText(byte[] b, int offset, int size) {
		Charset charset;
		switch (b[offset]) {
		case 1:
			charset = StandardCharsets.UTF_16;
			break;
		case 2:
			charset = StandardCharsets.UTF_16BE;
			break;
		case 3:
			charset = StandardCharsets.UTF_8;
			break;
		default:
			charset = StandardCharsets.ISO_8859_1;
			break;
		}
		// size - 1 skips the encoding byte.
		String text = new String(b, offset + 1, size - 1, charset);
		// The text ends at the first NUL, so any later values in the frame are dropped.
		int end = text.indexOf('\0');
		return (end != -1 ? text.substring(0, end) : text).trim();
	}
}
