package org.tmatesoft.translator.util;

/**
 * A configuration file whose signature does not verify.
 */
public class TsInvalidConfigSignatureException extends TsException {

    private static final long serialVersionUID = 1L;

    public TsInvalidConfigSignatureException(String message) {
        super(message);
    }
}
