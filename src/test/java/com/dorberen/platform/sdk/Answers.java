/*
 * Collects callback answers in arrival order and lets a test block until enough have arrived.
 * waitUntil alternates between running the main looper's pending tasks and 10 ms pauses, and it
 * fails the test after ten seconds.
 */
package com.dorberen.platform.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Records each callback's status and data; waits while the main looper runs what is posted to it. */
class Answers implements ZZCallback {
	/**
	 * A copy-on-write list lets answers be added and read from different threads without locking.
	 */
	final List<Object[]> got = new CopyOnWriteArrayList<>();

	public void processResponse(int status, Object data) {
		got.add(new Object[] {status, data});
	}

	/** The n-th answer (from 1), once it came. */
	Object[] await(int n) {
		// n counts from 1, so await(2) waits for two answers and returns the second.
		waitUntil(() -> got.size() >= n);
		return got.get(n - 1);
	}

	static void waitUntil(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// The deadline is checked only while the condition is still false, so a condition that
			// is already true never fails.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(10_000_000L);
		}
	}
}
