/*
 * An immutable triple that links a Subversion author name to a Git name and email, with JSON
 * conversion in both directions. Its ordering sorts authors by Subversion name, and
 * SgAuthorsMapping relies on that ordering for sorting and deduplication.
 */
package org.tmatesoft.subgit.stash.web;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SgAuthor implements Comparable<SgAuthor> {

    private final String svnName;
    private final String gitName;
    private final String gitEmail;

    public SgAuthor(String svnName, String gitName, String gitEmail) {
        this.svnName = svnName;
        this.gitName = gitName;
        this.gitEmail = gitEmail;
    }

    public String getSvnName() {
        return svnName;
    }

    public String getGitName() {
        return gitName;
    }

    public String getGitEmail() {
        return gitEmail;
    }

    public JSONObject asJson() {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("svnName", getSvnName());
        result.put("gitName", getGitName());
        result.put("gitEmail", getGitEmail());
        return new JSONObject(result);
    }

    public static SgAuthor fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        // A missing key becomes null rather than an empty string, so a round trip through asJson
        // keeps absent fields absent.
        String svnName = json.optString("svnName", null);
        String gitName = json.optString("gitName", null);
        String gitEmail = json.optString("gitEmail", null);
        return new SgAuthor(svnName, gitName, gitEmail);
    }

    @Override
    public int compareTo(SgAuthor o) {
        // A null Subversion name sorts first, and two null names compare as equal. Otherwise names
        // compare case-insensitively, with a case-sensitive tie-break: "alice" comes before "Bob"
        // because "alice" is less than "bob", and "Bob" comes before "bob" because 'B' (66) is
        // less than 'b' (98).
        if (getSvnName() == null) {
            return getSvnName() == o.getSvnName() ? 0 : -1;
        }
        if (o.getSvnName() == null) {
            return 1;
        }
        int ignoringCase = getSvnName().toLowerCase().compareTo(o.getSvnName().toLowerCase());
        if (ignoringCase == 0) {
            return getSvnName().compareTo(o.getSvnName());
        }
        return ignoringCase;
    }

}
