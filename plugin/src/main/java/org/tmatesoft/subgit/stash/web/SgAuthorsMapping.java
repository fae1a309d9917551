/*
 * A sorted set of SgAuthor entries that can be built from a JSON array and written back as one, in
 * SgAuthor order.
 */
package org.tmatesoft.subgit.stash.web;

import java.util.Collection;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SgAuthorsMapping {

    private final Collection<SgAuthor> authors;

    public SgAuthorsMapping() {
        // TreeSet compares with SgAuthor.compareTo, so a second author with the same Subversion
        // name is silently dropped and the first one added is kept. At most one author with a null
        // name survives.
        this.authors = new TreeSet<SgAuthor>();
    }

    public void addAuthor(SgAuthor author) {
        authors.add(author);
    }

    public Collection<SgAuthor> getAuthors() {
        return authors;
    }

    public JSONArray asJson() {
        JSONArray mapping = new JSONArray();
        for (SgAuthor author : authors) {
            mapping.put(author.asJson());
        }
        return mapping;
    }

    public static SgAuthorsMapping fromJson(JSONArray authors) {
        SgAuthorsMapping mapping = new SgAuthorsMapping();
        if (authors == null) {
            return mapping;
        }
        for (int i = 0; i < authors.length(); i++) {
            // Null slots and elements that are not JSON objects are skipped, so a malformed array
            // yields a partial mapping rather than an exception.
            if (authors.isNull(i)) {
                continue;
            }
            JSONObject jsonAuthorObject = authors.optJSONObject(i);
            if (jsonAuthorObject == null) {
                continue;
            }
            SgAuthor author = SgAuthor.fromJson(jsonAuthorObject);
            mapping.addAuthor(author);
        }
        return mapping;
    }

    public boolean isEmpty() {
        return authors.isEmpty();
    }

}
