/*
 * A Gson JsonWriter that writes JSON to a Writer, carries an SgJsonSecureStorage for the secure
 * adapters, and can mirror every event into a JsonTreeWriter. Each overridden method writes to the
 * stream first, then repeats the call on the tree. After serialization, getTree returns the same
 * document as a JsonElement. Without a tree, only the stream is written and getTree returns null.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.JsonElement;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;

public class SgJsonSecureWriter extends JsonWriter {

	private final SgJsonSecureStorage storage;
	private final JsonTreeWriter tree;

	public SgJsonSecureWriter(Writer out, SgJsonSecureStorage storage) {
		this(out, storage, null);
	}

	/**
	 * tree may be null, and every mirroring step then does nothing.
	 */
	public SgJsonSecureWriter(Writer out, SgJsonSecureStorage storage, JsonTreeWriter tree) {
		super(out);
		this.storage = storage;
		this.tree = tree;
	}

	public JsonElement getTree() {
		return tree != null ? tree.get() : null;
	}

	public SgJsonSecureStorage getStorage() {
		return storage;
	}

	@Override
	public JsonWriter beginArray() throws IOException {
		super.beginArray();
		if (tree != null) {
			tree.beginArray();
		}
		return this;
	}

	@Override
	public JsonWriter endArray() throws IOException {
		super.endArray();
		if (tree != null) {
			tree.endArray();
		}
		return this;
	}

	@Override
	public JsonWriter beginObject() throws IOException {
		super.beginObject();
		if (tree != null) {
			tree.beginObject();
		}
		return this;
	}

	@Override
	public JsonWriter endObject() throws IOException {
		super.endObject();
		if (tree != null) {
			tree.endObject();
		}
		return this;
	}

	@Override
	public JsonWriter name(String name) throws IOException {
		super.name(name);
		if (tree != null) {
			tree.name(name);
		}
		return this;
	}

	@Override
	public JsonWriter value(String value) throws IOException {
		super.value(value);
		// A null string is not passed to the tree here, because JsonWriter.value(String) handles
		// null by calling nullValue. That method is overridden below and already adds the null to
		// the tree.
		if (tree != null && value != null) {
			tree.value(value);
		}
		return this;
	}

	@Override
	public JsonWriter nullValue() throws IOException {
		super.nullValue();
		if (tree != null) {
			tree.nullValue();
		}
		return this;
	}

	@Override
	public JsonWriter value(boolean value) throws IOException {
		super.value(value);
		if (tree != null) {
			tree.value(value);
		}
		return this;
	}

	/**
	 * Gson writes boxed booleans through this overload, which JsonWriter doesn't route to
	 * value(boolean).
	 */
	@Override
	public JsonWriter value(Boolean value) throws IOException {
		// A null Boolean becomes a single nullValue call, so the stream and the tree each get
		// exactly one null.
		return value == null ? nullValue() : value(value.booleanValue());
	}

	@Override
	public JsonWriter value(double value) throws IOException {
		super.value(value);
		if (tree != null) {
			tree.value(value);
		}
		return this;
	}

	@Override
	public JsonWriter value(long value) throws IOException {
		super.value(value);
		if (tree != null) {
			tree.value(value);
		}
		return this;
	}

	@Override
	public JsonWriter value(Number value) throws IOException {
		super.value(value);
		// Uses the same null handling as value(String): JsonWriter.value(Number) sends null to the
		// overridden nullValue.
		if (tree != null && value != null) {
			tree.value(value);
		}
		return this;
	}

	@Override
	public void flush() throws IOException {
		// The stream is flushed before the tree, and close below follows the same order.
		super.flush();
		if (tree != null) {
			tree.flush();
		}
	}

	@Override
	public void close() throws IOException {
		super.close();
		if (tree != null) {
			tree.close();
		}
	}


}
