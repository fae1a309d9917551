/*
 * Undo step that hands a directory recorded at construction to GsFileUtil.deleteAllChildren when
 * performed.
 */
package org.tmatesoft.translator.client.undo;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;

import org.tmatesoft.translator.util.TsException;

public class TsDeleteChildrenAction implements ITsAction {
    private final File directory;

    public TsDeleteChildrenAction(File directory) {
        this.directory = directory;
    }

    public void perform() throws TsException {
        try {
            GsFileUtil.deleteAllChildren(directory);
        } catch (GsException e) {
            throw TsException.wrap(e);
        }
    }
}
