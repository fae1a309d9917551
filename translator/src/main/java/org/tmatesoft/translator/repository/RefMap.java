/*
 * Builds a snapshot of which object each ref name points at, merging the repository's own refs
 * with a list of RefOverride entries. load needs an open repository; it re-keys the Git refs by
 * canonical RefName, collects every candidate name, and asks buildEntry for a direct and a peeled
 * target per name. Both results land in two maps with the same keys and insertion order.
 * CoreException is wrapped through ErrorUtil.wrap.
 */
package org.tmatesoft.translator.repository;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.miratra.svngitkit.core.errors.CoreException;
import com.miratra.svngitkit.core.errors.RefNameException;
import com.miratra.svngitkit.core.internal.GitRepository;
import com.miratra.svngitkit.core.model.GitObjectId;
import com.miratra.svngitkit.core.model.RawRefName;
import com.miratra.svngitkit.core.model.RefName;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.translator.config.RefOverride;
import org.tmatesoft.translator.logging.Logs;
import org.tmatesoft.translator.util.ErrorUtil;

public class RefMap {
    /**
     * Peeled id per ref name, taken from each pair's peeledTarget.
     */
    private final Map commits;
    /**
     * Direct target per ref name, which for an annotated tag is the tag object itself.
     */
    private final Map refObjects;
    
    public static RefMap load(GitRepository repository, List svnRevPropRefDefMap) {
        try {
            repository.checkOpen();

            final Map commits = new LinkedHashMap();
            final Map refObjects = new LinkedHashMap();
            
            final Map gitRefMap = repository.getRepository().getAllRefs();
            // Re-keys refs by canonical RefName so they compare equal to override names. A name
            // RawRefName.parse rejects is logged and left out, and two raw names parsing to one
            // RefName keep the later Ref.
            final Map gitCanonicalRefMap = new LinkedHashMap();
            for (Map.Entry entry : (Set<Map.Entry>) gitRefMap.entrySet()) {
                try {
                    gitCanonicalRefMap.put(RawRefName.parse((String) entry.getKey()).getRefName(), entry.getValue());
                } catch (RefNameException e) {
                    Logs.getDefault().log("Skipping unsupported reference name '%s'", entry.getKey());
                }
            }
            
            for (RefName refName : (Set<RefName>) collectRefNames(gitCanonicalRefMap, svnRevPropRefDefMap)) {
                final RefTargetPair pair = buildEntry(refName, repository, gitCanonicalRefMap, svnRevPropRefDefMap);
                // A null pair drops the name from both maps, so getRefs never lists it.
                if (pair == null) {
                    continue;
                }
                commits.put(refName, pair.peeledTarget);
                refObjects.put(refName, pair.refTarget);
            }
            
            return new RefMap(commits, refObjects);
        } catch (CoreException e) {
            throw ErrorUtil.wrap(e);
        }
    }

    /**
     * The LinkedHashSet keeps repository names first, then override names not already present.
     * Duplicates collapse, and a null override list yields only repository names.
     */
    private static Set collectRefNames(Map gitRefMap, List svnRevPropRefDefMap) {
        final Set refNames = new LinkedHashSet();
        refNames.addAll(gitRefMap.keySet());
        if (svnRevPropRefDefMap != null) {
            for (RefOverride mapping : (List<RefOverride>) svnRevPropRefDefMap) {
                refNames.add(mapping.getRefName());
            }
        }
        return refNames;
    }

    private static GitObjectId resolveTarget(RefName refName, GitRepository repository, List svnRevPropRefDefMap) {
        GitObjectId commitId = GitObjectId.zero();
        if (svnRevPropRefDefMap != null) {
            RefOverride mapping = findEntry(svnRevPropRefDefMap, refName);
            if (mapping != null) {
                GitObjectId target = mapping.getTarget();
                return commitId.equals(target) ? null : peelTag(repository, target);
            }
        }
        try {
            return repository.resolveCommit(refName);
        } catch (CoreException e) {
            throw ErrorUtil.wrap(e);
        }
    }
    
    /**
     * Tries each source in order: an override wins even when the repository has the same ref, then
     * the repository Ref, then resolveRef. An override whose target is the zero id returns null,
     * which removes the ref from the map.
     */
    private static RefTargetPair buildEntry(RefName refName, GitRepository repository, Map gitRefMap, List svnRevPropRefDefMap) {
        RefOverride mapping = findEntry(svnRevPropRefDefMap, refName);
        if (mapping != null) {
            GitObjectId target = mapping.getTarget();
            if (GitObjectId.zero().equals(target)) {
                target = null;
            }
            if (target == null) {
                return null;
            }
            // For an override naming tag T, which points at tag U, which points at commit C, the
            // pair stores T as the ref target and C as the commit.
            GitObjectId commitId = peelTag(repository, target);
            return new RefTargetPair(target, commitId);
        }

        final Ref ref = (Ref) gitRefMap.get(refName);
        if (ref != null) {
            final GitObjectId target = GitObjectId.fromNullable(ref.getObjectId());
            if (target == null) {
                return null;
            }
            final Ref peeledRef = repository.getRepository().peel(ref);
            // When a peeled id is reported, the ref and commit entries differ. Otherwise both hold
            // the same id.
            if (peeledRef != null && peeledRef.isPeeled()) {
                ObjectId peeledId = peeledRef.getPeeledObjectId();
                if (peeledId != null) {
                    return new RefTargetPair(target, GitObjectId.fromNullable(peeledId));
                }
            }
            return new RefTargetPair(target, target);
        }

        // Reached only without an override and without a Ref under this name. The result of the
        // true call becomes the commit entry, and the result of the false call becomes the ref
        // target.
        try {
            final GitObjectId commitId = repository.resolveRef(refName, true);
            final GitObjectId refId = repository.resolveRef(refName, false);
            return new RefTargetPair(refId, commitId);
        } catch (CoreException e) {
            throw ErrorUtil.wrap(e);
        }
    }

    // Follows the chain of annotated tags until an object that is not a tag is reached.
    protected static GitObjectId peelTag(GitRepository repository, GitObjectId start) {
        final GitObjectId result;
        final RevWalk walk = new RevWalk(repository.getRepository());
        try {
            GitObjectId id = start;
            while (true) {
                GitObjectId nextId;
                try {
                    nextId = GitObjectId.from(walk.parseTag(id.toObjectId()).getObject().getId());

                    id = nextId;
                } catch (IncorrectObjectTypeException e) {
                    result = id;
                    break;
                } catch (IOException e) {
                    throw ErrorUtil.wrap(e);
                }
            }
        } finally {
            walk.dispose();
        }
        return result;
    }

    /**
     * Linear scan, so among duplicate overrides for a name the first in list order wins.
     */
    private static RefOverride findEntry(List entries, RefName refName) {
        if (entries == null) {
            return null;
        }
        for (RefOverride entry : (List<RefOverride>) entries) {
            if (entry.getRefName().equals(refName)) {
                return entry;
            }
        }
        return null;
    }

    private RefMap(Map commits, Map refObjects) {
        this.commits = commits;
        this.refObjects = refObjects;
    }

    /**
     * Live key set of commits, holding only names that received an entry.
     */
    public Set getRefs() {
        return commits.keySet();
    }
    
    public GitObjectId getCommit(RefName refName) {
        return (GitObjectId) commits.get(refName);
    }

    public GitObjectId getRefTarget(RefName refName) {
        return (GitObjectId) refObjects.get(refName);
    }
}
