package com.dalrirex.teretere.rajab192;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so two PendingIntents built with
 * flags 0 never replace each other. The counter starts from the clock, so codes of a new process
 * do not repeat those of one that came before it.
 */
public class RequestCodes {

	private static final AtomicInteger lastCode = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
