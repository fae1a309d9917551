/*
 * Collects author and committer data per commit as AUTHOR-type statistics attributes and turns
 * them into shelf branch candidates. For each commit node, createNodeAttribute builds pooled
 * PersonData for the author and committer. The pool keeps at most 4096 distinct persons, so an
 * identity repeated across many commits shares one object. Each NodeAttribute later proposes shelf
 * branches named after the person's name and after the short name the author mapping returns. The
 * 0.75 occurrence threshold and the shelf-probability flag are handed to the inherited statistics
 * logic.
 */
package org.tmatesoft.translator.push.processor;

import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphNodeInfo;
import org.tmatesoft.translator.push.IGsCommitGraphPathAttribute;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;
import org.tmatesoft.translator.repository.TsRepositoryLayout;

public class GsCommitGraphPathAuthorProcessor extends GsCommitGraphPathStatProcessor {

    /**
     * Initial size, hard capacity and load factor of the person pool; once more than
     * DATA_POOL_CAPACITY distinct persons are stored, the least recently used one is evicted.
     */
    private static final int INITIAL_DATA_POOL_SIZE = 64;
    private static final int DATA_POOL_CAPACITY = 4096;
    private static final float DATA_POOL_LOAD_FACTOR = 0.75f;

    private static final float AUTHOR_RATE_THRESHOLD = 0.75f;

    private final IGsAuthorMapping authorMapping;
    private final PersonDataPool dataPool;

    public GsCommitGraphPathAuthorProcessor(IGsAuthorMapping authorMapping, TsRepositoryLayout repositoryLayout) {
        super(repositoryLayout);

        this.authorMapping = authorMapping;
        this.dataPool = new PersonDataPool(INITIAL_DATA_POOL_SIZE, DATA_POOL_CAPACITY, DATA_POOL_LOAD_FACTOR);
    }

    public IGsCommitGraphPathAttribute.Type getSupportedAttributeType() {
        return IGsCommitGraphPathAttribute.Type.AUTHOR;
    }

    protected float getOccurrencesThreshold() {
        return AUTHOR_RATE_THRESHOLD;
    }

    protected boolean suggestShelfProbability() {
        return true;
    }

    /**
     * Returns null only when neither the author nor the committer passes isValid; a node with just
     * one valid person still gets an attribute, with the other side null.
     */
    public StatNodeAttribute createNodeAttribute(GsCommitGraphNodeInfo nodeInfo, int parentCount) {
        final PersonData authorData = createPersonData(nodeInfo.getAuthor());
        final PersonData committerData = createPersonData(nodeInfo.getCommitter());
        if (authorData == null && committerData == null) {
            return null;
        }

        return new NodeAttribute(authorData, committerData);
    }

    /**
     * Invalid identities yield null, so callers must handle a missing author or committer
     * separately.
     */
    @Nullable
    private PersonData createPersonData(PersonIdent personIdent) {
        if (!isValid(personIdent)) {
            return null;
        }

        // The fresh instance serves only as a lookup key; if an equal person is already pooled,
        // the pooled instance is returned and this one is discarded.
        final PersonData authorData = new PersonData(personIdent.getName(), personIdent.getEmailAddress());
        return dataPool.getCachedAuthorData(authorData);
    }

    /**
     * Rejects an identity that is null or whose name and email are both null; a non-null name
     * alone or a non-null email alone is enough to accept it.
     */
    private static boolean isValid(PersonIdent personIdent) {
        if (personIdent == null) {
            return false;
        }

        final String name = personIdent.getName();
        if (name == null) {
            if (personIdent.getEmailAddress() == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Holds the pooled author and committer of one node; equality compares both, so two nodes with
     * the same pair of people produce equal attributes.
     */
    private class NodeAttribute implements StatNodeAttribute {
        @Nullable
        private final PersonData authorData;
        @Nullable
        private final PersonData committerData;

        private NodeAttribute(PersonData authorData, PersonData committerData) {
            this.authorData = authorData;
            this.committerData = committerData;
        }

        public IGsCommitGraphPathAttribute.Type getType() {
            return IGsCommitGraphPathAttribute.Type.AUTHOR;
        }

        @NotNull
        public List<GsBranchCandidate> suggestBranches(TsRepositoryLayout repositoryLayout) {
            // Each person adds at most two candidates, so four covers both the author and the
            // committer.
            List<GsBranchCandidate> result = new ArrayList<GsBranchCandidate>(4);
            if (authorData != null) {
                addSuggestedBranch(authorData, result);
            }
            // A committer equal to the author is skipped so that one person does not produce
            // duplicate candidates; when the author is null, a non-null committer still gets
            // through.
            if (committerData != null && !committerData.equals(authorData)) {
                addSuggestedBranch(committerData, result);
            }
            return result;
        }

        /**
         * Adds a shelf candidate named after the person's name, if there is one, and another named
         * after the mapped short name, if the mapping returns one; null results from
         * tryCreateShelf are dropped.
         */
        private void addSuggestedBranch(@NotNull PersonData personData, @NotNull List<GsBranchCandidate> result) {
            final String name = personData.getName();
            if (name != null) {
                GsBranchCandidate authorBranch = GsBranchCandidate.tryCreateShelf(name, GsScheduledCandidateRating.AUTHOR_ATTRIBUTE, getRepositoryLayout());
                if (authorBranch != null) {
                    result.add(authorBranch);
                }
            }

            // The mapping receives a PersonIdent rebuilt from the pooled name and email, so its
            // lookup depends only on those two fields.
            final String svnAuthor = authorMapping.getShortName(personData.toPersonIdent());
            if (svnAuthor != null) {
                GsBranchCandidate svnAuthorBranch = GsBranchCandidate.tryCreateShelf(svnAuthor, GsScheduledCandidateRating.SVN_AUTHOR_ATTRIBUTE, getRepositoryLayout());
                if (svnAuthorBranch != null) {
                    result.add(svnAuthorBranch);
                }
            }
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final NodeAttribute that = (NodeAttribute)o;

            if (authorData != null ? !authorData.equals(that.authorData) : that.authorData != null) {
                return false;
            }
            if (committerData != null ? !committerData.equals(that.committerData) : that.committerData != null) {
                return false;
            }

            return true;
        }

        public int hashCode() {
            int result = authorData != null ? authorData.hashCode() : 0;
            result = 31 * result + (committerData != null ? committerData.hashCode() : 0);
            return result;
        }
    }

    /**
     * Name and email of one identity, either of which may be null; equality and hash code both use
     * the two fields, which makes it usable as a pool key.
     */
    private static class PersonData {

        @Nullable
        private final String name;
        @Nullable
        private final String email;

        private PersonData(String name, String email) {
            this.name = name;
            this.email = email;
        }

        @Nullable
        private String getName() {
            return name;
        }

        @Nullable
        private String getEmail() {
            return email;
        }

        @NotNull
        private PersonIdent toPersonIdent() {
            return new PersonIdent(getName(), getEmail());
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final PersonData that = (PersonData)o;

            if (email != null ? !email.equals(that.email) : that.email != null) {
                return false;
            }
            if (name != null ? !name.equals(that.name) : that.name != null) {
                return false;
            }

            return true;
        }

        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (email != null ? email.hashCode() : 0);
            return result;
        }

    }

    private static class PersonDataPool {

        @NotNull
        private final LinkedHashMap<PersonData, PersonData> cache;

        private PersonDataPool(int size, final int capacity, float loadFactor) {
            // access-ordered map that evicts the least recently used entry beyond capacity
            cache = new LinkedHashMap<PersonData, PersonData>(size, loadFactor, true) {
                protected boolean removeEldestEntry(Map.Entry<PersonData, PersonData> entry) {
                    return size() > capacity;
                }
            };
        }

        /**
         * Returns the pooled instance equal to the argument and marks it as recently used; if none
         * exists, the argument itself is stored and returned. For example, two commits with the
         * same name and email get the same instance. After 4096 other distinct persons are added
         * without this one being looked up, it is evicted, and the next lookup stores a new
         * instance.
         */
        @NotNull
        private PersonData getCachedAuthorData(@NotNull PersonData authorData) {
            PersonData cachedAuthorData = cache.get(authorData);
            if (cachedAuthorData == null) {
                cache.put(authorData, authorData);
                cachedAuthorData = authorData;
            }
            return cachedAuthorData;
        }
    }
}
