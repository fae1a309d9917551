/*
 * Source of IGsIterator instances whose creation and iteration may fail with GsException.
 */
package com.miratra.svngitkit.core.internal.log;

import com.miratra.svngitkit.core.exceptions.GsException;

public interface IGsIterable<T> {
    IGsIterator<T> iterator() throws GsException;
}
