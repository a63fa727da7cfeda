package com.mivorio.dev842139.app983285;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct ids, such as PendingIntent request codes. */
final class IdGenerator {
	private static final AtomicInteger NEXT = new AtomicInteger(1);

	private IdGenerator() {
	}

	static int next() {
		return NEXT.getAndIncrement();
	}
}
