/*
 * Minimal iterator contract in which both checking and advancing may throw GsException.
 */
package com.miratra.svngitkit.core.internal.log;

import com.miratra.svngitkit.core.exceptions.GsException;

public interface IGsIterator<T> {
    boolean hasNext() throws GsException;

    T next() throws GsException;
}
