/*
 * The counter starts at zero, so codes run 1, 2, 3 and so on, stay distinct across threads, and
 * start over with the process.
 */
package com.calratia.Don.Omar.Dutty.Love;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on each call.
 */
public class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}
