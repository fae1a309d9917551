/*
 * Callback that receives a path together with raw gitattributes content bytes.
 */
package com.miratra.svngitkit.core.internal.checkout;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.io.IOException;

interface IGsEolCheckoutAttributesVisitor {
	void visit(String path, byte[] gitAttributesContent) throws IOException, GsException;
}
