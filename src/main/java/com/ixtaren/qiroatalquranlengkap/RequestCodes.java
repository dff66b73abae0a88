package com.ixtaren.qiroatalquranlengkap;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call, so that no two replace each other. */
public final class RequestCodes {

	/**
	 * Counts up from 1. The atomic counter keeps codes distinct across threads until it wraps past
	 * Integer.MAX_VALUE.
	 */
	private static final AtomicInteger NEXT = new AtomicInteger(1);

	private RequestCodes() {
	}

	public static int next() {
		return NEXT.getAndIncrement();
	}
}
