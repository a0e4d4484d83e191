package com.obnonor.lib.thread;

/**
 * A thread whose loop runs while threadRunning is true; stopThread() ends it.
 */
public class StopableThread extends Thread {

	protected volatile boolean threadRunning = true;

	public void stopThread() {
		threadRunning = false;
	}

	public boolean isRunning() {
		return threadRunning;
	}
}
