/* Stand-in for the maker's general purpose library. */
package com.lanbelor.generalpurpose.utils.thread.pool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes daemon threads named {@code name-1}, {@code name-2}, ... */
public class SThreadFactory implements ThreadFactory {
	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public SThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable task) {
		Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
