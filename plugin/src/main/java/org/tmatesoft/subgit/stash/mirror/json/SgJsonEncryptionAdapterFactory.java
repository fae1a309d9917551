/*
 * A variant of SgJsonAdapterFactory that stores byte[] and char[] values as AES/CBC/PKCS5Padding
 * ciphertext, Base64-encoded into a JSON string, instead of exchanging them for storage keys.
 * Every other type, String included, goes to the parent factory. process encrypts each value
 * separately with the class's KEY and IV. A cipher failure becomes a JSON null on write and a null
 * result on read rather than an exception.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * TODO: replace dummy encryption mechanism
 */
public class SgJsonEncryptionAdapterFactory extends SgJsonAdapterFactory {

	public final static String ALGORITHM = "AES/CBC/PKCS5Padding";
	public final static String KEY_ALGORITHM = "AES";
	// placeholder key
	private static byte[] KEY = new byte[] {
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};
	// placeholder IV
	private static byte[] IV = new byte[] {
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};

	/**
	 * Creates and initializes a new Cipher on each call, so no cipher state carries over between
	 * values. PKCS5 padding rounds up to the next 16-byte block: a 5-byte input gives 16 bytes of
	 * ciphertext (24 Base64 characters), and a 16-byte input gives 32 bytes (44 characters).
	 * Returns null for null input or for any exception, such as bad padding on decrypt.
	 */
	private static byte[] process(int mode, byte[] input) {
		if (input == null) {
			return null;
		}

		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(mode, new SecretKeySpec(KEY, KEY_ALGORITHM), new IvParameterSpec(IV));
			return cipher.doFinal(input);
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
		Class<?> rawClass = typeToken.getRawType();

		// These checks come before the parent's, so arrays are encrypted here instead of being
		// exchanged for keys.
		if (rawClass == byte[].class) {
			return (TypeAdapter<T>) new ByteArrayEncryptionAdapter(gson);
		} else if (rawClass == char[].class) {
			return (TypeAdapter<T>) new CharArrayEncryptionAdapter(gson);
		}

		return super.create(gson, typeToken);
	}

	private static abstract class EncryptionAdapter<T> extends TypeAdapter<T> {

		private final Gson gson;

		public EncryptionAdapter(Gson gson) {
			this.gson = gson;
		}

		@Override
		public void write(JsonWriter jsonWriter, T data) throws IOException {
			if (data == null) {
				jsonWriter.nullValue();
				return;
			}

			byte[] encrypted = process(Cipher.ENCRYPT_MODE, toBytes(data));
			// If encryption fails, the field is written as JSON null and no part of the value
			// reaches the output.
			if (encrypted != null) {
				byte[] encoded = Base64.encodeBase64(encrypted);
				String value = new String(encoded, "UTF-8");

				gson.toJson(value, String.class, jsonWriter);
			} else {
				jsonWriter.nullValue();
			}
		}

		@Override
		public T read(JsonReader jsonReader) throws IOException {
			JsonToken token = jsonReader.peek();

			if (token == JsonToken.NULL) {
				jsonReader.nextNull();
				return null;
			}

			String value = jsonReader.nextString();
			value = gson.fromJson(value, String.class);

			byte[] encoded = Base64.decodeBase64(value);
			// Input that does not decrypt makes process return null, and read then returns null.
			byte[] decrypted = process(Cipher.DECRYPT_MODE, encoded);
			if (decrypted != null) {
				return fromBytes(decrypted);
			}

			return null;
		}

		protected abstract byte[] toBytes(T data) throws IOException;
		protected abstract T fromBytes(byte[] data) throws IOException;
	}

	private static class ByteArrayEncryptionAdapter extends EncryptionAdapter<byte[]> {

		public ByteArrayEncryptionAdapter(Gson gson) {
			super(gson);
		}

		@Override
		protected byte[] toBytes(byte[] data) {
			return data;
		}

		@Override
		protected byte[] fromBytes(byte[] data) {
			return data;
		}

	}

	private static class CharArrayEncryptionAdapter extends EncryptionAdapter<char[]> {

		public CharArrayEncryptionAdapter(Gson gson) {
			super(gson);
		}

		@Override
		protected byte[] toBytes(char[] data) throws IOException {
			// Chars are encoded as UTF-8 before encryption, and fromBytes decodes them as UTF-8
			// after decryption.
			return (new String(data)).getBytes("UTF-8");
		}

		@Override
		protected char[] fromBytes(byte[] data) throws IOException {
			return (new String(data, "UTF-8")).toCharArray();
		}

	}

}
