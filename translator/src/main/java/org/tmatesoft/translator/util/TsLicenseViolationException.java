/*
 * Carries the violations of a failed licence check and appends each violation's message to the
 * given text, after a blank line.
 */
package org.tmatesoft.translator.util;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.license.TsLicenseViolation;

/**
 * A licence check failed; the violations tell why.
 */
public class TsLicenseViolationException extends TsException {

    private static final long serialVersionUID = 1L;

    @NotNull
    private final List<TsLicenseViolation> violations;

    public TsLicenseViolationException(String message, @NotNull List<TsLicenseViolation> violations) {
        super(buildMessage(message, violations));
        this.violations = Collections.unmodifiableList(violations);
    }

    @NotNull
    public List<TsLicenseViolation> getViolations() {
        return violations;
    }

    /**
     * A null message counts as empty. With message "Check failed" and violations A and B, the
     * result is "Check failed\n\nA\n\nB".
     */
    private static String buildMessage(String message, List<TsLicenseViolation> violations) {
        final StringBuilder buffer = new StringBuilder(message == null ? "" : message);
        for (TsLicenseViolation violation : violations) {
            buffer.append("\n\n").append(violation.getMessage());
        }
        return buffer.toString();
    }
}
