/*
 * Hands out increasing ints from one atomic counter, starting at 1, so concurrent calls never
 * share a value until the counter wraps.
 */
package com.mivorio.dev658544.app671843;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: each call gives one not given before in this process. */
public final class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
