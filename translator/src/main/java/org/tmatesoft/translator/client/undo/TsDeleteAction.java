/*
 * Undo step that removes a path recorded at construction by passing it to GsFileUtil.deleteAll
 * when performed.
 */
package org.tmatesoft.translator.client.undo;

import com.miratra.svngitkit.core.internal.GsFileUtil;

import java.io.File;

public class TsDeleteAction implements ITsAction {
    private final File file;

    public TsDeleteAction(File file) {
        this.file = file;
    }

    public void perform() {
        GsFileUtil.deleteAll(file);
    }
}
