/*
 * Acts as an output sink that keeps bytes in memory until a write would take it past 1 MiB; it
 * then copies what it has into a temporary file and appends there from then on. Only one of memory
 * and fileStream is in use at a time, and size counts every byte written either way.
 * getInputStream reads the contents back, and dispose() deletes the file and resets to empty
 * memory so the buffer can be reused.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Collects file contents in memory; past a threshold the contents move to a temporary file.
 * dispose() deletes that file.
 */
public class GsFileContentsBuffer extends OutputStream {
	private static final int MEMORY_THRESHOLD = 1024 * 1024;

	private ByteArrayOutputStream memory = new ByteArrayOutputStream();
	private File file;
	private OutputStream fileStream;
	private long size;

	@Override
	public void write(int b) throws IOException {
		write(new byte[]{(byte) b}, 0, 1);
	}

	@Override
	public void write(@NotNull byte[] b, int off, int len) throws IOException {
		// The check runs before writing, so a write that would pass the threshold moves
		// everything: with 1,048,000 bytes held and 1,000 more arriving, 1,049,000 exceeds
		// 1,048,576 and all of it goes to the file.
		if (memory != null && memory.size() + len > MEMORY_THRESHOLD) {
			file = File.createTempFile("svngitkit", ".contents");
			fileStream = new FileOutputStream(file);
			memory.writeTo(fileStream);
			memory = null;
		}
		if (memory != null) {
			memory.write(b, off, len);
		} else {
			fileStream.write(b, off, len);
		}
		size += len;
	}

	@Override
	public void close() throws IOException {
		if (fileStream != null) {
			fileStream.close();
		}
	}

	public long getSize() {
		return size;
	}

	public boolean isInMemory() {
		return memory != null;
	}

	/**
	 * The contents held in memory (see isInMemory).
	 */
	@NotNull
	public byte[] getBytes() {
		return memory == null ? new byte[0] : memory.toByteArray();
	}

	/**
	 * Reads the contents; with disposeOnClose the buffer is disposed when the stream is closed.
	 */
	@NotNull
	public InputStream getInputStream(final boolean disposeOnClose) throws GsException {
		final InputStream in;
		if (memory != null) {
			in = new ByteArrayInputStream(memory.toByteArray());
		} else {
			// The file stream is closed before the file is opened for reading.
			GsFileUtil.close(fileStream);
			in = GsFileUtil.openFileForReading(file);
		}
		return new FilterInputStream(in) {
			@Override
			public void close() throws IOException {
				super.close();
				if (disposeOnClose) {
					dispose();
				}
			}
		};
	}

	public void dispose() {
		GsFileUtil.close(fileStream);
		fileStream = null;
		if (file != null) {
			file.delete();
			file = null;
		}
		memory = new ByteArrayOutputStream();
		size = 0;
	}
}
