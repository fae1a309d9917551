/*
 * Fans one gitattributes visit out to several visitors, calling each in the order passed to the
 * constructor with the same path and bytes; an exception from one stops the remaining ones from
 * being called.
 */
package com.miratra.svngitkit.core.internal.checkout;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.io.IOException;

class GsEolCheckoutAttributesTeeVisitor implements IGsEolCheckoutAttributesVisitor {

	private IGsEolCheckoutAttributesVisitor[] visitors;

	GsEolCheckoutAttributesTeeVisitor(IGsEolCheckoutAttributesVisitor... visitors) {
		this.visitors = visitors;
	}

	@Override
	public void visit(String path, byte[] gitAttributesContent) throws IOException, GsException {
		for (IGsEolCheckoutAttributesVisitor v : visitors) {
			v.visit(path, gitAttributesContent);
		}
	}
}
