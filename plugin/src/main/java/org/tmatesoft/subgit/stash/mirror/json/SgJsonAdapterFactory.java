/*
 * A Gson TypeAdapterFactory that writes byte[] and char[] values as string keys and hands String
 * to SgJsonStringEncodingAdapter. With an SgJsonSecureWriter or SgJsonSecureReader, each array is
 * swapped for a key held in that stream's SgJsonSecureStorage, so its content is not written into
 * the JSON. With plain streams, bytes become URL-safe Base64 and chars become their own text.
 * Reading reverses the exchange, so a document must be read against the storage it was written
 * with to get the stored arrays back.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

public class SgJsonAdapterFactory implements TypeAdapterFactory {

	@SuppressWarnings("unchecked")
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
		Class<?> rawClass = typeToken.getRawType();

		if (rawClass == byte[].class) {
			return (TypeAdapter<T>) new ByteArraySecureAdapter(gson);
		} else if (rawClass == char[].class) {
			return (TypeAdapter<T>) new CharArraySecureAdapter(gson);
		} else if (rawClass == String.class) {
			return (TypeAdapter<T>) new SgJsonStringEncodingAdapter();
		}

		// Returning null tells Gson this factory does not handle the type, so Gson asks its other
		// factories.
		return null;
	}

	private static abstract class SecureAdapter<T> extends TypeAdapter<T> {

		private final Gson gson;

		protected SecureAdapter(Gson gson) {
			this.gson = gson;
		}

		@Override
		public void write(JsonWriter jsonWriter, T data) throws IOException {
			// A null array is written as JSON null and never enters the storage.
			if (data == null) {
				jsonWriter.nullValue();
				return;
			}

			String key;
			if (jsonWriter instanceof SgJsonSecureWriter) {
				SgJsonSecureWriter secureWriter = (SgJsonSecureWriter) jsonWriter;
				SgJsonSecureStorage secureStorage = secureWriter.getStorage();
				key = exchangeForKey(secureStorage, data);
			} else {
				key = exchangeForKey(null, data);
			}

			// The key is written as a JSON string through gson's own adapter for String.
			gson.toJson(key, String.class, jsonWriter);
		}

		@Override
		public T read(JsonReader jsonReader) throws IOException {
			JsonToken token = jsonReader.peek();
			if (token == JsonToken.NULL) {
				jsonReader.nextNull();
				return null;
			}

			String key = gson.fromJson(jsonReader, String.class);
			if (key == null) {
				return null;
			}

			// Only a reader that carries a storage can resolve keys; any other reader decodes the
			// key directly.
			if (!(jsonReader instanceof SgJsonSecureReader)) {
				return exchangeForData(null, key);
			} else {
				return exchangeForData(((SgJsonSecureReader) jsonReader).getStorage(), key);
			}
		}

		protected abstract String exchangeForKey(SgJsonSecureStorage secureStorage, T data);
		protected abstract T exchangeForData(SgJsonSecureStorage secureStorage, String key);
	}

	private static class ByteArraySecureAdapter extends SecureAdapter<byte[]> {

		public ByteArraySecureAdapter(Gson gson) {
			super(gson);
		}

		@Override
		protected byte[] exchangeForData(SgJsonSecureStorage secureStorage, String key) {
			// A key unknown to the storage, or one mapped to something other than byte[], falls
			// back to Base64-decoding the key itself. The commons-codec decoder accepts both the
			// URL-safe and the standard alphabet.
			if (secureStorage != null) {
				Object rawData = secureStorage.exchangeForData(key);
				if (rawData instanceof byte[]) {
					return (byte[]) rawData;
				}
			}

			return Base64.decodeBase64(key);
		}

		@Override
		protected String exchangeForKey(SgJsonSecureStorage secureStorage, byte[] data) {
			if (secureStorage != null) {
				return secureStorage.exchangeForKey(data);
			}

			return Base64.encodeBase64URLSafeString(data);
		}

	}

	private static class CharArraySecureAdapter extends SecureAdapter<char[]> {

		public CharArraySecureAdapter(Gson gson) {
			super(gson);
		}

		@Override
		protected char[] exchangeForData(SgJsonSecureStorage secureStorage, String key) {
			if (secureStorage != null) {
				Object rawData = secureStorage.exchangeForData(key);
				if (rawData instanceof char[]) {
					return (char[]) rawData;
				}
			}

			// Without a char[] entry in the storage, the key's own characters are returned, which
			// mirrors the plain write path where the key is the text itself.
			return key.toCharArray();
		}

		@Override
		protected String exchangeForKey(SgJsonSecureStorage secureStorage, char[] data) {
			if (secureStorage != null) {
				return secureStorage.exchangeForKey(data);
			}

			return new String(data);
		}

	}
}
