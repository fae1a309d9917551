/*
 * Computes an MD5 digest string by draining a stream through SVNChecksumInputStream. The
 * three-argument overload reads a ByteArrayInputStream in place and rewinds it; for any other
 * stream it loads the blob again from the repository, so the caller's stream is not consumed.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsObjectId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.admin.SVNChecksumInputStream;

public class GsChecksumUtil {
	@NotNull
	public static String md5( InputStream rawInputStream, boolean reset ) throws GsException {
		InputStream inputStream = new SVNChecksumInputStream( rawInputStream, null );

		if( reset ) {
			GsAssert.assertTrue( rawInputStream.markSupported() );
		}

		try {
			// The digest is only available once every byte has passed through the wrapper.
			while( inputStream.read() != -1 ) {
				// read the whole stream
			}

			String computedCheckSum = ((SVNChecksumInputStream)inputStream).getDigest();

			if( reset ) {
				// Rewinds to the stream's mark, which for an unmarked ByteArrayInputStream is its
				// start, so the caller can read the same bytes again.
				rawInputStream.reset();
			}

			GsAssert.assertNotNull( computedCheckSum, "Md5 is not supported" );

			return computedCheckSum;
		} catch (IOException e) {
			throw GsException.wrap( e );
		}
	}

	public static String md5( GsRepository repository, GsObjectId objectId ) throws GsException {
		try( InputStream inputStream = repository.loadBlobAsStream( objectId ) ) {
			return GsChecksumUtil.md5( inputStream, false );
		} catch (IOException e) {
			throw GsException.wrap( e );
		}
	}

	public static String md5( GsRepository repository, GsObjectId objectId, InputStream inputStream ) throws GsException {
		if( inputStream instanceof ByteArrayInputStream ) {
			// ByteStream supports reset(), so do not load blob from database for checksum
			return md5( inputStream, true );
		} else {
			return md5( repository, objectId );
		}
	}
}
