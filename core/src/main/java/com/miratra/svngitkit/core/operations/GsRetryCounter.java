/*
 * Keeps a budget of network retries: each exception uses one retry, a success restores the full
 * budget, and a budget of -1 retries forever.
 */
package com.miratra.svngitkit.core.operations;

public class GsRetryCounter
{
    public static final GsRetryCounter NO_RETRY = new GsRetryCounter(0);

    public static GsRetryCounter createInfinite()
    {
        return new GsRetryCounter(-1);
    }

    public static GsRetryCounter createFinite(final int retriesCount)
    {
        return new GsRetryCounter(retriesCount);
    }

    private final int retriesCount;
    private int retriesLeft;

    public GsRetryCounter(final int retriesCount)
    {
        this.retriesCount = retriesCount;
        this.retriesLeft = retriesCount;
    }

    public void onNetworkException()
    {
        retriesLeft--;
    }

    public void onSuccessfulOperation()
    {
        retriesLeft = retriesCount;
    }

    public boolean shouldRetry()
    {
        // With a budget of 2, this stays true after two failures and becomes false after the
        // third; NO_RETRY turns false after the first.
        return retriesCount == -1 || retriesLeft >= 0;
    }
}
