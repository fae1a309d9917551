package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Writes strings URL-encoded (UTF-8) and decodes them on read. An encoded string is itself a bare
 * JSON token, so callers that take a string value and parse it again as JSON get the text back.
 */
public class SgJsonStringEncodingAdapter extends TypeAdapter<String> {

    private static final String ENCODING = "UTF-8";

    @Override
    public void write(JsonWriter out, String value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.value(URLEncoder.encode(value, ENCODING));
    }

    @Override
    public String read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        try {
            return URLDecoder.decode(in.nextString(), ENCODING);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
