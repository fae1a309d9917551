/*
 * Adapts a java.util.Iterator to IGsIterator by forwarding hasNext and next unchanged, so it keeps
 * that iterator's end behaviour.
 */
package com.miratra.svngitkit.core.internal.log;

import java.util.Iterator;

/**
 * An IGsIterator over a plain Iterator.
 */
public class GsIterator<T> implements IGsIterator<T> {
    private final Iterator<T> iterator;

    public GsIterator(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public T next() {
        return iterator.next();
    }
}
