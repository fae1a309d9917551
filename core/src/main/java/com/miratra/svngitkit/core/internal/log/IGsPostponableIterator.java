package com.miratra.svngitkit.core.internal.log;

/**
 * An iterator that can take back items it has already handed out.
 */
public interface IGsPostponableIterator<T> extends IGsIterator<T> {
    /**
     * Returns an item to the iterator;
     * it is returned again by the next {@link #next()} call.
     */
    void postpone(T t);
}
