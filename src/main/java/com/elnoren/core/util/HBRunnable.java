package com.elnoren.core.util;

/**
 * A task that chooses the daemon flag and the priority of the pool thread that runs it.
 */
public interface HBRunnable extends Runnable {

	boolean isDaemon();

	int getPriority();
}
