/*
 * Builds GsHistoryData nodes for one repository, reusing them through a cache keyed by commit id,
 * and acts as the loader those nodes call to fetch their parents lazily. Requests by RevCommit, by
 * id or by ref all check the cache first; a ref is resolved, parsed and peeled through annotated
 * tags to its commit. loadHistoryParents maps a commit and turns each parent id into a cached node
 * whose own parents are loaded only when asked for.
 */
package com.miratra.svngitkit.core.internal.push;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsJGitUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.Nullable;

public class GsHistoryDataLoader {
    private final GsRepository repository;
    /**
     * Only grows; entries are never removed during the loader's lifetime.
     */
    private final Map<GsObjectId, GsHistoryData> cache;

    public GsHistoryDataLoader(GsRepository repository) {
        this.repository = repository;
        this.cache = new HashMap<GsObjectId, GsHistoryData>();
    }

    public GsHistoryData createHistoryData(RevCommit revCommit) {
        GsObjectId objectId = GsObjectId.fromObjectIdNotNull(revCommit.copy());
        // A node already cached for this id is returned even if it was created from an id alone,
        // so its parents may still be loaded lazily.
        GsHistoryData historyData = loadFromCache(objectId);
        if (historyData != null) {
            return historyData;
        }
        GsHistoryData newHistoryData = new GsHistoryData(this, revCommit);
        return putToCacheAndReturn(newHistoryData);
    }

    private GsHistoryData putToCacheAndReturn(GsHistoryData newHistoryData) {
        putToCache(newHistoryData);
        return newHistoryData;
    }

    @Nullable
    public GsHistoryData createHistoryData(GsRef ref) throws GsException {
        GsObjectId objectId = repository.resolveRefNotNull(ref);
        RevWalk revWalk = new RevWalk(repository.getGitRepository());
        try {
            RevObject revObject = revWalk.parseAny(objectId.toObjectId());
            return createHistoryData(revWalk, revObject);

        } catch (MissingObjectException e) {
            throw GsException.wrap(e);
        } catch (IOException e) {
            throw GsException.wrap(e);
        } finally {
            // Released on every exit path, including when parsing throws.
            GsJGitUtil.release(revWalk);
        }
    }

    @Nullable
    private GsHistoryData createHistoryData(RevWalk revWalk, RevObject revObject) throws IOException {
        // Recursion peels tags: a tag pointing at a tag pointing at a commit passes the OBJ_TAG
        // branch twice before reaching the commit branch.
        switch (revObject.getType()) {
            case Constants.OBJ_COMMIT:
                // The body must be parsed before the commit's parents or the tag's target can be
                // read.
                revWalk.parseBody(revObject);
                return createHistoryData((RevCommit) revObject);

            case Constants.OBJ_TAG:
                revWalk.parseBody(revObject);
                RevTag revTag = (RevTag) revObject;
                RevObject targetObject = revTag.getObject();
                return createHistoryData(revWalk, targetObject);

            default:
                // Any other object type, such as a tree or blob, yields null, which is why this
                // and the ref overload are marked Nullable.
                return null;
        }
    }

    public GsHistoryData createHistoryData(GsObjectId objectId) {
        GsHistoryData historyData = loadFromCache(objectId);
        if (historyData != null) {
            return historyData;
        }
        // Created without parents; they are fetched through loadHistoryParents on first use.
        GsHistoryData newHistoryData = new GsHistoryData(this, objectId);
        return putToCacheAndReturn(newHistoryData);
    }

    private GsHistoryData loadFromCache(GsObjectId objectId) {
        return cache.get(objectId);
    }

    private void putToCache(GsHistoryData loadedHistoryData) {
        cache.put(loadedHistoryData.getCommitId(), loadedHistoryData);
    }


    public List<GsHistoryData> loadHistoryParents(GsObjectId commitId) throws GsException {
        RevCommit revCommit = repository.mapCommit(commitId);
        if (revCommit.getParentCount() == 0) {
            // Root commits get the shared immutable empty list.
            return Collections.emptyList();
        }
        List<GsHistoryData> parents = new ArrayList<GsHistoryData>(revCommit.getParentCount());
        for (RevCommit parentCommit : revCommit.getParents()) {
            GsObjectId parentId = GsObjectId.fromObjectIdNotNull(parentCommit.copy());
            parents.add(createHistoryData(parentId));
        }
        // Wrapped read-only so callers of GsHistoryData.getParents cannot alter the stored list.
        return Collections.unmodifiableList(parents);
    }
}
