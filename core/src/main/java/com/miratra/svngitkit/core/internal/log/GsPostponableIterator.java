/*
 * Wraps an IGsIterator so that items can be handed back and read again. Postponed items are held
 * on a stack and are always served before the underlying iterator is consulted. As a result,
 * several postponed items come back in reverse order of postponing.
 */
package com.miratra.svngitkit.core.internal.log;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.util.Stack;

public class GsPostponableIterator<T> implements IGsPostponableIterator<T> {
    private final IGsIterator<T> iterator;
    /**
     * LIFO order: the item postponed last is returned first.
     */
    private final Stack<T> postponedStack;

    public GsPostponableIterator(final IGsIterator<T> iterator) {
        this.iterator = iterator;
        postponedStack = new Stack<T>();
    }

    @Override
    public boolean hasNext() throws GsException {
        // Postponed items keep the iterator non-empty even after the wrapped iterator is
        // exhausted.
        return postponedStack.size() > 0 || iterator.hasNext();
    }

    @Override
    public T next() throws GsException {
        if (postponedStack.size() > 0) {
            return postponedStack.pop();
        } else {
            return iterator.next();
        }
    }

    @Override
    public void postpone(final T t) {
        postponedStack.push(t);
    }
}
