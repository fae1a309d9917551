/*
 * Turns an svn author name and date into a JGit PersonIdent in the UTC time zone, building the
 * email from the name and an optional domain. getAuthorName reads the name back from an ident.
 * When no domain, or only a blank one, is configured, every email is empty.
 */
package org.tmatesoft.translator.history;

import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;

import translation.engine.core.internal.svn.authors.AuthorMapper;

public class AuthorIdentityMapper implements AuthorMapper {

  private final String emailDomain;

  public AuthorIdentityMapper() {
    this(null);
  }

  public AuthorIdentityMapper(String emailDomain) {
    this.emailDomain = emailDomain;
  }

  private String getEmailDomain() {
    return emailDomain;
  }

  public String getAuthorName(PersonIdent id) {
    return id.getName();
  }

  public PersonIdent toPersonIdent(String authorName, String rootUrl, Date date) {
    String email = buildEmail(authorName);
    // A null or blank author becomes "(no author)"; any other name is trimmed.
    String name = (authorName == null || "".equals(authorName.trim())) ? "(no author)" : authorName.trim();

    PersonIdent ident = new PersonIdent(name, email, date, TimeZone.getTimeZone("UTC"));
    return ident;
  }

  private String buildEmail(String authorName) {
    if (authorName == null || "".equals(authorName.trim())) {
      if (getEmailDomain() == null || "".equals(getEmailDomain().trim())) {
        return "";
      } else {
        return "anonymous@" + getEmailDomain().trim();
      }
    } else {
      if (getEmailDomain() == null || "".equals(getEmailDomain().trim())) {
        return "";
      } else {
        // A name containing "@" is used as the email as it is, without trimming or lowercasing.
        if (authorName.contains("@")) {
          return authorName;
        }

        StringBuffer buf = new StringBuffer();

        buf.append(authorName.trim().replaceAll("\\s+", "\\.").toLowerCase());
        buf.append("@").append(getEmailDomain());

        return buf.toString();
      }
    }
  }
}
