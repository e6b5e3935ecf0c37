package fr.hk.cat;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call, so that no two intents replace each other.
 */
public final class RequestCodes {

	/**
	 * The first code is 1001. Past Integer.MAX_VALUE, codes wrap to negative values.
	 */
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes() {}

	static int next() {
		return lastCode.incrementAndGet();
	}
}
