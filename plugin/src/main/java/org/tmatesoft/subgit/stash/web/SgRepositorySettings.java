/*
 * Holds Subversion mirror settings parsed from JSON, either through build for incoming parameters
 * or through fromJson for stored data, and writes them back with asJson. Both parsers read the
 * same keys and defaults, except that build turns a missing trunk or config into an empty string.
 * All fields are final, so each change goes through a copy method that builds a new instance,
 * keeping or clearing the password and authors mapping as it goes. asJson writes each string field
 * that is set, so those strings and the booleans and minimal revision come back unchanged through
 * fromJson.
 */
package org.tmatesoft.subgit.stash.web;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Immutable Subversion mirror settings. The set and no methods return modified copies.
 */
public class SgRepositorySettings {

    /**
     * These keys are shared by build, fromJson and asJson, so renaming one changes both the format
     * that is read and the format that is written.
     */
    private static final String URL_KEY = "url";
    private static final String TRUNK_KEY = "trunk";
    private static final String BRANCHES_KEY = "branches";
    private static final String TAGS_KEY = "tags";
    private static final String SHELVES_KEY = "shelves";
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    private static final String AUTHORS_KEY = "authors";
    private static final String IMPORT_ONLY_KEY = "import-only";
    private static final String GENERATE_AUTHORS_MAPPING_KEY = "generate-authors-mapping";
    /**
     * Unlike the hyphenated keys above, this key is camelCase and must be matched exactly by
     * anything that reads or writes the JSON.
     */
    private static final String MINIMAL_REVISION_KEY = "minimalRevision";

    private static final String CONFIG_KEY = "config";

    private final String url;
    private final String trunk;
    private final String branches;
    private final String tags;
    private final String shelves;
    private final String username;
    private final String password;
    private final String config;

    /**
     * No setters exist; setAuthorsMapping, setConfig and the no methods return new instances and
     * leave this one untouched.
     */
    private final boolean importOnly;
    private final boolean generateAuthorsMapping;
    private final SgAuthorsMapping authors;
    /**
     * Both parsers use 1 when the key is absent.
     */
    private final long minimalRevision;

    /**
     * Unlike fromJson, a missing trunk or config becomes an empty string rather than null, so
     * asJson writes them back.
     */
    public static SgRepositorySettings build(JSONObject parameters) {
        // optString with a null default gives null for an absent key, so asJson later omits the
        // field.
        String url = parameters.optString(URL_KEY, null);
        // optString without a default returns an empty string for an absent key. Example:
        // {"url":"x"} gives trunk "" but branches null.
        String trunk = parameters.optString(TRUNK_KEY);
        String branches = parameters.optString(BRANCHES_KEY, null);
        String tags = parameters.optString(TAGS_KEY, null);
        String shelves = parameters.optString(SHELVES_KEY, null);
        String username = parameters.optString(USERNAME_KEY, null);
        String password = parameters.optString(PASSWORD_KEY, null);

        boolean importOnly = parameters.optBoolean(IMPORT_ONLY_KEY, false);
        // Defaults: import-only off, authors-mapping generation on, minimal revision 1.
        boolean generateAuthorsMapping = parameters.optBoolean(GENERATE_AUTHORS_MAPPING_KEY, true);
        long minimalRevision = parameters.optLong(MINIMAL_REVISION_KEY, 1);
        String config = parameters.optString(CONFIG_KEY);

        // optJSONArray gives null when the key is absent or its value is not an array, and that
        // null is passed on to SgAuthorsMapping.fromJson as is.
        JSONArray authors = parameters.optJSONArray(AUTHORS_KEY);
        SgAuthorsMapping mapping = SgAuthorsMapping.fromJson(authors);
        return new SgRepositorySettings(url, trunk, branches, tags, shelves, username, password, mapping, minimalRevision, config, generateAuthorsMapping, importOnly);
    }

    /**
     * The parameter order differs from the field order: mapping, minimalRevision, config,
     * generateAuthorsMapping, importOnly. Callers pass them by position, so the two trailing
     * booleans are easy to swap without a compile error.
     */
    public SgRepositorySettings(String url, String trunk, String branches, String tags, String shelves, String username, String password, SgAuthorsMapping authors, long minimalRevision, String config, boolean generateAuthorsMapping, boolean importOnly) {
        this.url = url;
        this.trunk = trunk;
        this.branches = branches;
        this.tags = tags;
        this.shelves = shelves;
        this.username = username;
        this.password = password;
        this.authors = authors;
        this.importOnly = importOnly;
        this.config = config;
        this.generateAuthorsMapping = generateAuthorsMapping;
        this.minimalRevision = minimalRevision;
    }

    public String getUrl() {
        return url;
    }

    public String getTrunk() {
        return trunk;
    }

    public String getBranches() {
        return branches;
    }

    public String getTags() {
        return tags;
    }

    public String getShelves() {
        return shelves;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public SgAuthorsMapping getAuthorsMapping() {
        return authors;
    }

    public boolean isImportOnly() {
        return importOnly;
    }

    public long getMinimalRevision() {
        return minimalRevision;
    }

    public String getConfig() {
        return config;
    }

    public boolean isGenerateAuthorsMapping() {
        return generateAuthorsMapping;
    }


    public SgMessage validate() {
        return null;
    }

    /**
     * Null string fields and a null mapping are omitted. Both booleans are always written. The
     * password is included when set.
     */
    public JSONObject asJson() {
        // A HashMap is used, so the key order in the resulting JSON is not fixed.
        Map<String, Object> map = new HashMap<String, Object>();

        if (url != null) {
            map.put(URL_KEY, url);
        }
        if (trunk != null) {
            map.put(TRUNK_KEY, trunk);
        }
        if (branches != null) {
            map.put(BRANCHES_KEY, branches);
        }
        if (tags != null) {
            map.put(TAGS_KEY, tags);
        }
        if (shelves != null) {
            map.put(SHELVES_KEY, shelves);
        }
        if (username != null) {
            map.put(USERNAME_KEY, username);
        }
        if (password != null) {
            map.put(PASSWORD_KEY, password);
        }
        if (config != null) {
            map.put(CONFIG_KEY, config);
        }

        if (authors != null) {
            // fromJson reads this key back with optJSONArray, so only an array value is picked up
            // again.
            map.put(AUTHORS_KEY, authors.asJson());
        }

        // These three values are written even at their defaults. Example: import-only false is
        // stored explicitly rather than left for the reader's default.
        map.put(IMPORT_ONLY_KEY, isImportOnly());
        map.put(GENERATE_AUTHORS_MAPPING_KEY, isGenerateAuthorsMapping());
        map.put(MINIMAL_REVISION_KEY, getMinimalRevision());

        return new JSONObject(map);
    }

    /**
     * Null input gives null. Every missing string field stays null here.
     */
    public static SgRepositorySettings fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        String url = json.optString(URL_KEY, null);
        String trunk = json.optString(TRUNK_KEY, null);
        String branches = json.optString(BRANCHES_KEY, null);
        String tags = json.optString(TAGS_KEY, null);
        String shelves = json.optString(SHELVES_KEY, null);
        String username = json.optString(USERNAME_KEY, null);
        String password = json.optString(PASSWORD_KEY, null);
        // Here a missing config stays null, whereas build makes it an empty string.
        String config = json.optString(CONFIG_KEY, null);

        // The defaults match build: import-only off, authors-mapping generation on, minimal
        // revision 1.
        boolean importOnly = json.optBoolean(IMPORT_ONLY_KEY, false);
        boolean generateAuthorsMapping = json.optBoolean(GENERATE_AUTHORS_MAPPING_KEY, true);
        long minimalRevision = json.optLong(MINIMAL_REVISION_KEY, 1);

        JSONArray authors = json.optJSONArray(AUTHORS_KEY);
        SgAuthorsMapping mapping = SgAuthorsMapping.fromJson(authors);
        return new SgRepositorySettings(url, trunk, branches, tags, shelves, username, password, mapping, minimalRevision, config, generateAuthorsMapping, importOnly);
    }

    /**
     * Copy with the password removed and every other field kept.
     */
    public SgRepositorySettings noPassword() {
        return new SgRepositorySettings(getUrl(), getTrunk(), getBranches(), getTags(), getShelves(), getUsername(), null, getAuthorsMapping(), getMinimalRevision(), getConfig(), isGenerateAuthorsMapping(), isImportOnly());
    }

    /**
     * Unlike noPassword and noAuthorsMapping, this copy keeps the password.
     */
    public SgRepositorySettings setAuthorsMapping(SgAuthorsMapping mapping) {
        return new SgRepositorySettings(getUrl(), getTrunk(), getBranches(), getTags(), getShelves(), getUsername(), getPassword(), mapping, getMinimalRevision(), getConfig(), isGenerateAuthorsMapping(), isImportOnly());
    }

    /**
     * Every other field, including the password and mapping, is carried over unchanged.
     */
    public SgRepositorySettings setConfig(String config) {
        return new SgRepositorySettings(getUrl(), getTrunk(), getBranches(), getTags(), getShelves(), getUsername(), getPassword(), getAuthorsMapping(), getMinimalRevision(), config, isGenerateAuthorsMapping(), isImportOnly());
    }

    /**
     * Copy with an empty mapping and no password.
     */
    public SgRepositorySettings noAuthorsMapping() {
        // The new mapping is empty rather than null, so asJson still writes the authors key for
        // this copy.
        return new SgRepositorySettings(getUrl(), getTrunk(), getBranches(), getTags(), getShelves(), getUsername(), null, new SgAuthorsMapping(), getMinimalRevision(), getConfig(), isGenerateAuthorsMapping(), isImportOnly());
    }

}
