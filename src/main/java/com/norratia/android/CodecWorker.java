/*
 * A background thread that calls VideoWriter.drainVideoCodec in a loop until the Video reports its
 * end. The started latch lets a caller wait until the thread runs, and the finished latch until it
 * has left the loop. requestStop turns the 10 ms waits into back-to-back passes, and notifyWorker
 * wakes a waiting pass early.
 */
package com.norratia.android;

import java.util.concurrent.CountDownLatch;

/**
 * Drains the codecs into the Video while a recording runs, until the end of stream is written.
 */
class CodecWorker extends Thread {

	private final VideoWriter writer;
	private final CountDownLatch started = new CountDownLatch(1);
	private final CountDownLatch finished = new CountDownLatch(1);
	private boolean stopRequested;

	CodecWorker(VideoWriter writer) {
		super("norratia-codec-worker");
		this.writer = writer;
	}

	@Override
	public void run() {
		started.countDown();
		try {
			while (!writer.video.isEnded()) {
				writer.drainVideoCodec();
				synchronized (this) {
					// Until stop, a pass runs every 10 ms or when notified; after it, without pause.
					if (!stopRequested) {
						// wait releases this monitor, so requestStop and notifyWorker can get in
						// during the pause.
						wait(10);
					}
				}
			}
		} catch (InterruptedException e) {
			Norratia.debugLog("Codec worker interrupted.");
		}
		finished.countDown();
	}

	void awaitStarted() {
		await(started);
	}

	/**
	 * Returns once the end of stream has been drained.
	 */
	void awaitFinish() {
		await(finished);
	}

	private static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Drains what the codecs hold now, on the caller's thread.
	 */
	void flush() {
		writer.drainVideoCodec();
	}

	synchronized void requestStop() {
		stopRequested = true;
	}

	synchronized void notifyWorker() {
		notifyAll();
	}
}
