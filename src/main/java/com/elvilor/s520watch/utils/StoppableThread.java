/*
 * Registers each thread by name in a static map at construction, so stopThreadByName can terminate
 * it from anywhere. run loops taskBody until it is terminated, an interrupt arrives or a single
 * pass is requested, and it always removes the entry on exit.
 */
package com.elvilor.s520watch.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread that runs taskBody() again and again (or once) until it is terminated.
 */
public abstract class StoppableThread extends Thread {

	private static final Map<String, StoppableThread> threads = new ConcurrentHashMap<String, StoppableThread>();

	private volatile boolean stopped;
	private volatile boolean runOnlyOnce;
	private volatile Cleannable cleannable;

	public StoppableThread(String name) {
		super(name);
		// A later thread with the same name replaces the earlier entry in the map.
		threads.put(name, this);
	}

	protected abstract void taskBody() throws InterruptedException;

	@Override
	public void run() {
		try {
			while (!stopped) {
				taskBody();
				if (runOnlyOnce) {
					break;
				}
			}
		} catch (InterruptedException e) {
		} finally {
			threads.remove(getName());
		}
	}

	public void setRunOnlyOnce(boolean runOnlyOnce) {
		this.runOnlyOnce = runOnlyOnce;
	}

	public void setCleannable(Cleannable cleannable) {
		this.cleannable = cleannable;
	}

	/** Cleans up, stops the loop and interrupts the thread. */
	public void terminate() {
		if (cleannable != null) {
			cleannable.clean();
		}
		stopped = true;
		// The interrupt wakes a taskBody blocked in sleep or wait; its InterruptedException ends
		// the loop.
		interrupt();
	}

	public static void stopThreadByName(String name) {
		StoppableThread t = threads.get(name);
		if (t != null) {
			t.terminate();
		}
	}

	public interface Cleannable {
		void clean();
	}
}
