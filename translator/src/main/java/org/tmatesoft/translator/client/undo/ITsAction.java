/*
 * One deferred step that an undoer stores and later runs; it may fail with TsException.
 */
package org.tmatesoft.translator.client.undo;

import org.tmatesoft.translator.util.TsException;

public interface ITsAction {
    void perform() throws TsException;
}
