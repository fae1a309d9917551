/*
 * A synchronized in-memory map between generated string keys and the objects they stand for.
 * Writers exchange data for a key, and readers exchange the key back for the data.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class SgJsonSecureStorage {

	private final Map<String, Object> objects = new HashMap<String, Object>();

	/* Write */
	public synchronized String exchangeForKey(Object data) {
		// Equal content reuses its existing key, because deepEquals compares arrays by content, so
		// the same char[] written twice yields one entry. Null data skips the scan and gets a new
		// key each time.
		if (data != null) {
			for (Map.Entry<String, Object> entry : objects.entrySet()) {
				if (Objects.deepEquals(data, entry.getValue())) {
					return entry.getKey();
				}
			}
		}

		String key;
		do {
			key = generateUUID();
		} while (objects.containsKey(key));

		objects.put(key, data);
		return key;
	}

	/* Read */
	public synchronized Object exchangeForData(String key) {
		if (key == null) {
			return null;
		}

		return objects.get(key);
	}

	/**
	 * Keys are a random 64-bit value in base 36 and may start with '-'. The caller's loop retries
	 * until it draws an unused key.
	 */
	private static String generateUUID() {
		UUID uuid = UUID.randomUUID();
		return Long.toString(uuid.getLeastSignificantBits(), 36);
	}

}
