/*
 * Maps between Git identities and short author names in both directions. The short name is the
 * identity's name, and an identity is built from a short name with an email derived from an
 * optional domain and a time in UTC.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;

import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TsDomainBasedAuthorMapping implements IGsAuthorMapping {

    @Nullable
    private final String domain;

    public TsDomainBasedAuthorMapping() {
        this(null);
    }

    public TsDomainBasedAuthorMapping(@Nullable final String domain) {
        this.domain = domain;
    }

    @Nullable
    private String getDomain() {
        return domain;
    }

    @Nullable
    @Override
    public String getShortName(@NotNull PersonIdent personIdent) {
        return personIdent.getName();
    }

    @NotNull
    @Override
    public PersonIdent getPersonIdent(@Nullable String shortName, @NotNull String uuid, @NotNull Date date) {
        final String email = composeEmailFor(shortName);

        // A null or blank short name becomes "(no author)"; any other name is trimmed.
        final String name = shortName != null && !"".equals(shortName.trim()) ? shortName.trim() : "(no author)";
        return new PersonIdent(name, email, date, TimeZone.getTimeZone("UTC"));
    }

    @NotNull
    private String composeEmailFor(@Nullable String shortName) {
        // A blank name gives "anonymous@<domain>", or "" when there is no domain. With no domain
        // every name gives "".
        if (shortName == null || "".equals(shortName.trim())) {
            if (getDomain() == null || "".equals(getDomain().trim())) {
                return "";
            }

            return "anonymous@" + getDomain().trim();
        }

        if (getDomain() == null || "".equals(getDomain().trim())) {
            return "";
        }

        // A name that already contains '@' is used as the email unchanged and untrimmed.
        if (shortName.contains("@")) {
            return shortName;
        }

        StringBuffer email = new StringBuffer();
        email.append(shortName.trim().replaceAll("\\s+", "\\.").toLowerCase());
        email.append("@");
        email.append(getDomain());
        return email.toString();
    }

}
