package com.miratra.svngitkit.core.internal.encoding;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GsPathPercentEncoderTest {
    @Test
    public void controlCharacterIsEscapedAndTheRestOfThePathKept() throws Exception {
        final String path = new GsPathPercentEncoder(null).toSvnEncoding("dir/a\u0001bcdef".getBytes("UTF-8"));
        assertEquals("dir/a%0001bcdef", path);
    }
}
