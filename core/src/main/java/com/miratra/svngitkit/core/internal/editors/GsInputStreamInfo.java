/*
 * Carries a file's content either as a ready stream or as a blob id in a repository, and loads the
 * blob lazily on the first request. An optional checksum wrapper around the content makes an MD5
 * digest available from what is read through it. A converting stream keeps the source's blob id
 * but is marked converted, so it no longer counts as having a matching blob. Closing closes the
 * checksum wrapper if one was created, and otherwise the raw stream.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.internal.wc.admin.SVNChecksumInputStream;

public class GsInputStreamInfo implements Closeable {

	/**
	 * Shared instance around the SVNKit dummy stream, with no blob behind it.
	 */
	public static final GsInputStreamInfo DUMMY_IN = wrapInputStream(SVNFileUtil.DUMMY_IN);

	public static GsInputStreamInfo wrapInputStream(@NotNull final InputStream inputStream) {
		return new GsInputStreamInfo(inputStream, null, null, false);
	}

	/**
	 * The new stream's content is derived from the wrapped blob. Repository and blob id are
	 * carried over, but hasCorrespondingBlob reports false.
	 */
	public static GsInputStreamInfo createConvertingInputStream(@NotNull final InputStream inputStream, @NotNull final GsInputStreamInfo wrappedBlobInputStream) {
		return new GsInputStreamInfo(inputStream, wrappedBlobInputStream.repository, wrappedBlobInputStream.blobId, true);
	}

	public static GsInputStreamInfo createBlobInputStream(@NotNull GsRepository repository, @NotNull GsObjectId blobId) {
		return new GsInputStreamInfo(null, repository, blobId, false);
	}

	@Nullable
	private GsObjectId blobId;
	@Nullable
	private GsRepository repository;
	@Nullable
	private InputStream inputStream;
	private boolean streamConverted;
	@Nullable
	private SVNChecksumInputStream checksumInputStream;

	private GsInputStreamInfo(@Nullable final InputStream inputStream, @Nullable final GsRepository repository, @Nullable final GsObjectId blobId, final boolean streamConverted) {
		this.inputStream = inputStream;
		this.repository = repository;
		this.blobId = blobId;
		this.streamConverted = streamConverted;
	}

	/**
	 * True only for content that comes straight from a blob and has not been converted.
	 */
	public boolean hasCorrespondingBlob() {
		return !streamConverted && blobId != null && repository != null;
	}

	@Nullable
	public GsObjectId getBlobId() {
		return blobId;
	}

	@Nullable
	public InputStream getOrCreateInputStream() throws GsException {
		if (inputStream == null) {
			if (blobId != null && repository != null) {
				inputStream = repository.loadBlobAsStream(blobId);
			}
		}

		return inputStream;
	}

	@Nullable
	public SVNChecksumInputStream getOrCreateChecksumInputStream() throws GsException {
		if (checksumInputStream == null) {
			final InputStream inputStream = getOrCreateInputStream();
			if (inputStream != null) {
				checksumInputStream = new SVNChecksumInputStream(inputStream, null);
			}
		}

		return checksumInputStream;
	}

	/**
	 * Null until the checksum stream has been created.
	 */
	public String getMd5Digest() {
		return checksumInputStream != null ? checksumInputStream.getDigest() : null;
	}

	@Override
	public void close() throws IOException {
		if (checksumInputStream != null) {
			checksumInputStream.close();
		} else {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}
}
