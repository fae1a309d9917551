/*
 * Starts cat through executeReadingCommand and expects its output to end at once, so cat must see
 * end of input; the timeout turns a hang into a failure.
 */
package com.miratra.svngitkit.core;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GsExecUtilTest {
    @Test(timeout = 10000)
    public void readingCommandThatReadsStdinEnds() throws Exception {
        final GsExecUtil.ProcessInputStream inputStream = GsExecUtil.executeReadingCommand(Arrays.asList("cat"), null, null);
        assertEquals(-1, inputStream.read());
        inputStream.close();
    }
}
