/*
 * Holds the content of one file for an editor: a stream given directly, a stream wrapped around
 * another instance's blob reference, or a blob id that is opened from the repository on first use.
 * getChecksumStream puts an SVNChecksumInputStream over whatever openStream returns, and getDigest
 * reads that wrapper, so it returns null until getChecksumStream has built one. close closes the
 * checksum wrapper if one exists and otherwise the raw stream.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.exception.CoreException;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.model.CommitId;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.internal.wc.admin.SVNChecksumInputStream;

public class ChecksummedContent implements Closeable {
	/**
	 * A single shared instance, so a checksum stream built on it is kept and shared by every later
	 * caller.
	 */
	public static final ChecksummedContent EMPTY = ChecksummedContent.ofStream(SVNFileUtil.DUMMY_IN);

	public static ChecksummedContent ofStream(InputStream stream) {
		return new ChecksummedContent(stream, null, null, false);
	}

	public static ChecksummedContent wrap(InputStream stream, ChecksummedContent source) {
		// Copies provider and path but sets fromWorkingCopy, so hasRepoSource is false for wrapped
		// content.
		return new ChecksummedContent(stream, source.provider, source.path, true);
	}

	public static ChecksummedContent ofPath(GitSvnRepository provider, CommitId path) {
		return new ChecksummedContent(null, provider, path, false);
	}

	private CommitId path;
	private GitSvnRepository provider;
	private InputStream stream;
	private boolean fromWorkingCopy;
	private SVNChecksumInputStream checksumStream;

	private ChecksummedContent(InputStream stream, GitSvnRepository provider, CommitId path, boolean fromWorkingCopy) {
		this.stream = stream;
		this.provider = provider;
		this.path = path;
		this.fromWorkingCopy = fromWorkingCopy;
	}

	public boolean hasRepoSource() {
		// True only for content built by ofPath with a non-null provider and path.
		return !fromWorkingCopy && path != null && provider != null;
	}

	public CommitId getPath() {
		return path;
	}

	public InputStream openStream() throws CoreException {
		// A blob is opened once and cached here. Streams from ofStream and wrap are returned as
		// given, and null comes back when there is neither a stream nor a source.
		if (stream == null) {
			if (path != null && provider != null) {
				stream = provider.openBlobStream(path);
			}
		}
		return stream;
	}

	public SVNChecksumInputStream getChecksumStream() throws CoreException {
		if (checksumStream == null) {
			InputStream s = openStream();
			if (s != null) {
				checksumStream = new SVNChecksumInputStream(s, null);
			}
		}
		return checksumStream;
	}

	public String getDigest() {
		return checksumStream != null ? checksumStream.getDigest() : null;
	}

	@Override
	public void close() throws IOException {
		if (checksumStream != null) {
			checksumStream.close();
		} else if (stream != null) {
			stream.close();
		}
	}
}
