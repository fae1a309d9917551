/*
 * Running totals of received bytes and received files, both starting at zero.
 */
package com.miratra.svngitkit.core.operations;

public class GsReceivedCounter {
	private long overallSizeBytes = 0L;
	private long overallFileCount;

	public long getOverallSizeBytes() {
		return overallSizeBytes;
	}

	/**
	 * Only computes the sum and does not store it; increaseOverallSizeBy uses it to update the
	 * total, and long addition wraps silently on overflow.
	 */
	public long getOverallSizePlus(long additionalSize) {
		return overallSizeBytes + additionalSize;
	}

	public void increaseOverallSizeBy(long receivedSize) {
		overallSizeBytes = getOverallSizePlus(receivedSize);
	}

	public long getOverallFileCount() {
		return overallFileCount;
	}

	public void increaseOverallFileCount() {
		overallFileCount += 1;
	}

}
