/*
 * A Gson JsonReader that carries an SgJsonSecureStorage, which the secure adapters use to look up
 * the arrays behind the keys they read.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.stream.JsonReader;

import java.io.Reader;

public class SgJsonSecureReader extends JsonReader {

	private final SgJsonSecureStorage storage;

	public SgJsonSecureReader(Reader in, SgJsonSecureStorage storage) {
		super(in);
		this.storage = storage;
	}

	public SgJsonSecureStorage getStorage() {
		return storage;
	}

}
