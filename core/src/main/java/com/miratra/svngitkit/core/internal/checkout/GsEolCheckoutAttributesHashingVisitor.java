/*
 * Feeds the bytes of every visited .gitattributes content into one JGit object digest, ignoring
 * the path, so the hash depends on contents and visit order. getHash finishes and resets the
 * digest, so only its first call reflects the visits.
 */
package com.miratra.svngitkit.core.internal.checkout;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.io.IOException;
import java.security.MessageDigest;

import org.eclipse.jgit.lib.Constants;

class GsEolCheckoutAttributesHashingVisitor implements IGsEolCheckoutAttributesVisitor {

	final MessageDigest digest = Constants.newMessageDigest();

	GsEolCheckoutAttributesHashingVisitor() {
		digest.reset();
	}

	@Override
	public void visit(final String path, final byte[] gitAttributesContent) throws IOException, GsException {
		digest.update(gitAttributesContent);
	}

	public byte[] getHash() {
		return digest.digest();
	}
}
