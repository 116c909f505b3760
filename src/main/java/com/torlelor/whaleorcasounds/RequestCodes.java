package com.torlelor.whaleorcasounds;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestCodes {

	private static final AtomicInteger lastCode = new AtomicInteger();

	// A new request code each call
	public static int next() {
		// Atomic, so codes stay distinct across threads; the first code is 1, never 0.
		return lastCode.incrementAndGet();
	}
}
