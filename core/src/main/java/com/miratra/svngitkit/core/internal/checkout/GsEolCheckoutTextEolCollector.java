/*
 * Collects the text and eol attributes for one path from a stream of attributes. Only the first
 * attribute seen for each key is kept and later ones are ignored. collect always returns true, and
 * each getter returns null when its key never appeared.
 */
package com.miratra.svngitkit.core.internal.checkout;

import com.miratra.svngitkit.core.internal.walk.config.GsAttribute;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributeValue;
import com.miratra.svngitkit.core.internal.walk.config.GsAttributesCollector;

class GsEolCheckoutTextEolCollector implements GsAttributesCollector {

	private static final String TEXT = "text";
	private static final String EOL = "eol";

	// Could be cleared by -text or +text
	// Could be 'auto'

	private GsAttributeValue text = null;
	// 'auto' or 'lf' or 'crlf' or null
	private GsAttributeValue eol = null;

	private boolean textIsFound = false;
	private boolean eolIsFound = false;

	public boolean collect(GsAttribute attribute) {
		String key = attribute.getKey();

		if (!textIsFound && TEXT.equals(key)) {
			textIsFound = true;
			text = attribute.getValue();
		} else if (!eolIsFound && EOL.equals(key)) {
			eolIsFound = true;
			eol = attribute.getValue();
		}
		return true;
	}

	public GsAttributeValue getText() {
		return text;
	}

	public GsAttributeValue getEol() {
		return eol;
	}

}
