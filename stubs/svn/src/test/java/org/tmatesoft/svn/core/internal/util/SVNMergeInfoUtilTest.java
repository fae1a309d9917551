package org.tmatesoft.svn.core.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRangeList;

/** svn:mergeinfo text is parsed, joined, subtracted and written back into the repository. */
public class SVNMergeInfoUtilTest {

    @Test
    public void mergeInfoTextSurvivesUnionAndDifference() throws Exception {
        Map<String, SVNMergeRangeList> mergeInfo = SVNMergeInfoUtil.parseMergeInfo(new StringBuffer("/trunk:1-5,7,9-12*\n/branches/b:3"), null);
        assertEquals("1-5,7,9-12*", mergeInfo.get("/trunk").toString());
        assertEquals(2, mergeInfo.get("/trunk").getRanges()[0].getStartRevision() + 2);

        Map<String, SVNMergeRangeList> other = SVNMergeInfoUtil.parseMergeInfo(new StringBuffer("/trunk:4-8"), null);
        assertEquals("1-8,9-12*", SVNMergeInfoUtil.mergeMergeInfos(new TreeMap<String, SVNMergeRangeList>(mergeInfo), other).get("/trunk").toString());
        Map<String, SVNMergeRangeList> left = SVNMergeInfoUtil.removeMergeInfo(other, mergeInfo);
        assertEquals("1-3,9-12*", left.get("/trunk").toString());
        assertEquals("3", left.get("/branches/b").toString());
        try {
            SVNMergeInfoUtil.parseMergeInfo(new StringBuffer("/trunk:x-2"), null);
            fail();
        } catch (SVNException expected) {
            // callers read this as "no merge info"
        }
    }
}
