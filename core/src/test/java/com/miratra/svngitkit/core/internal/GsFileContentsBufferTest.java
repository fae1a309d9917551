/*
 * Writes a few bytes and then 3 MiB into one buffer, and checks that it leaves memory, reports the
 * total size and reads both parts back in order.
 */
package com.miratra.svngitkit.core.internal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Received file contents stay in memory while small and move to a temporary file when large;
 * either way they are read back unchanged.
 */
public class GsFileContentsBufferTest {

    @Test
    public void largeContentsSpillToFileAndReadBack() throws Exception {
        final GsFileContentsBuffer buffer = new GsFileContentsBuffer();
        buffer.write("small".getBytes());
        assertTrue(buffer.isInMemory());

        // 3 * 1024 * 1024 = 3145728 bytes, enough that isInMemory turns false; the expected size
        // is 5 + 3145728 = 3145733.
        final byte[] large = new byte[3 * 1024 * 1024];
        Arrays.fill(large, (byte) 'x');
        buffer.write(large);
        buffer.close();
        assertFalse(buffer.isInMemory());
        assertEquals(5 + large.length, buffer.getSize());

        final ByteArrayOutputStream read = new ByteArrayOutputStream();
        final InputStream in = buffer.getInputStream(true);
        GsFileUtil.copy(in, read);
        in.close();
        final byte[] bytes = read.toByteArray();
        // Once the stream from getInputStream(true) has been read and closed, getSize reports 0.
        assertEquals(buffer.getSize(), 0);
        assertArrayEquals("small".getBytes(), Arrays.copyOf(bytes, 5));
        assertEquals(5 + large.length, bytes.length);
    }
}
