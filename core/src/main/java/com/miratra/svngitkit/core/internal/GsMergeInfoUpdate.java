/*
 * Holds one computed merge info and writes it as the svn:mergeinfo directory property through an
 * editor. Equality, hash and the string form all follow the wrapped value, with null shown as
 * "<empty>".
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.editors.IGsEditor;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsMergeInfoUpdate {
    /**
     * May be null; every method below handles that case.
     */
    private final GsMergeInfo mergeInfo;

    public GsMergeInfoUpdate(GsMergeInfo mergeInfo) {
        this.mergeInfo = mergeInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GsMergeInfoUpdate that = (GsMergeInfoUpdate) o;

        if (mergeInfo != null ? !mergeInfo.equals(that.mergeInfo) : that.mergeInfo != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return mergeInfo != null ? mergeInfo.hashCode() : 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("<");
        sb.append(mergeInfo == null ? "empty" : mergeInfo.toString());
        sb.append('>');

        return sb.toString();
    }

    /**
     * Sets the whole property in one call; a null merge info passes a null property value, not an
     * empty string.
     */
    public void changeMergeInfo(IGsEditor editor) throws IOException, SVNException, GsException {
        SVNPropertyValue propertyValue = getMergeInfoPropertyValue();
        editor.changeDirProperty("svn:mergeinfo", propertyValue);
    }

    private SVNPropertyValue getMergeInfoPropertyValue() {
        return SVNPropertyValue.create(mergeInfo == null ? null : mergeInfo.toPropertyValueString());
    }
}
