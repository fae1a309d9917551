/*
 * Narrows iterator() so that callers receive an iterator that also supports postponing items.
 */
package com.miratra.svngitkit.core.internal.log;

import com.miratra.svngitkit.core.exceptions.GsException;

public interface IGsPostponableIterable<T> extends IGsIterable<T> {
    IGsPostponableIterator<T> iterator() throws GsException;
}
