package com.miratra.svngitkit.core.internal;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Property names become attribute names and property values attribute values, which allow no
 * whitespace or special characters; both encodings must give the original back.
 */
public class GsEncodingUtilsTest {

    @Test
    public void namesAndValuesSurviveTheAttributeEncoding() throws Exception {
        final String encodedName = GsEncodingUtils.underscoreEncode("my:prop_ü");
        assertEquals("my_3Aprop_5F_C3_BC", encodedName);
        assertEquals("my:prop_ü", GsEncodingUtils.underscoreDecode(encodedName));

        final String encodedValue = GsEncodingUtils.urlEncode("a b#c\nd");
        assertEquals(-1, encodedValue.indexOf(' '));
        assertEquals("a b#c\nd", GsEncodingUtils.urlDecode(encodedValue));
    }
}
