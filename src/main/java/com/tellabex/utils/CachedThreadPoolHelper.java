/*
 * Holds one process-wide cached pool, created with the class. execute hands tasks to it; the pool
 * reuses idle threads and starts new ones, without a bound, when none are free.
 */
package com.tellabex.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One shared cached thread pool for background work. */
public class CachedThreadPoolHelper {

	private static final CachedThreadPoolHelper INSTANCE = new CachedThreadPoolHelper();

	private final ExecutorService mPool = Executors.newCachedThreadPool();

	private CachedThreadPoolHelper() {
	}

	public static CachedThreadPoolHelper getInstance() {
		return INSTANCE;
	}

	public void execute(Runnable task) {
		mPool.execute(task);
	}
}
