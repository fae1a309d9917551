/*
 * Builds an insertion-ordered map from each Git reference to the object id it points at, merging
 * the repository's current refs with an optional list of pending ref changes. A ref named in a
 * change takes that change's new id, with an annotated tag peeled one level to the object it tags,
 * and is left out when the new id is the zero id. Any other ref is resolved through the
 * repository. createForRepository builds the map once, and afterwards it is only read through
 * getAllReferences and getObjectId.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.util.TsException;

public class TsResolvedReferences {

  @NotNull
  public static TsResolvedReferences createForRepository(@NotNull GsRepository repository,
                                                         @Nullable List<TsRefDelta> refDeltas) throws TsException {
    try {
      Map<GsRef, GsObjectId> referenceToObjectId = new LinkedHashMap<GsRef, GsObjectId>();
      // The set holds the repository's refs first, then any ref named only in a change, so newly
      // created refs come after existing ones; refs equal by GsRef.equals appear once.
      Collection<GsRef> allGitRefs = getAllGitRefs(repository, refDeltas);
      for (GsRef ref : allGitRefs) {
        // A null result means the change deletes the ref or the ref does not resolve; such refs
        // are left out, so getObjectId returns null for them.
        GsObjectId objectId = resolve(ref, repository, refDeltas);
        if (objectId != null) {
          referenceToObjectId.put(ref, objectId);
        }
      }
      return new TsResolvedReferences(referenceToObjectId);
    } catch (GsException e) {
      throw TsException.wrap(e);
    }
  }

  @NotNull
  private static Collection<GsRef> getAllGitRefs(@NotNull GsRepository repository,
                                                 @Nullable List<TsRefDelta> refDeltas) throws GsException {
    Collection<GsRef> allGitRefs = new LinkedHashSet<GsRef>();
    allGitRefs.addAll(repository.getAllGitRefs());
    if (refDeltas != null) {
      for (TsRefDelta refDelta : refDeltas) {
        allGitRefs.add(refDelta.getRef());
      }
    }
    return allGitRefs;
  }

  @Nullable
  private static GsObjectId resolve(@NotNull GsRef ref,
                                    @NotNull GsRepository repository,
                                    @Nullable List<TsRefDelta> refDeltas) throws TsException {
    GsObjectId zeroId = GsObjectId.zeroId();
    if (refDeltas != null) {
      // If the list names the same ref more than once, only the first matching change is used.
      TsRefDelta refDelta = findRefDelta(refDeltas, ref);
      if (refDelta != null) {
        GsObjectId newObjectId = refDelta.getNewObjectId();
        // A zero new id marks a deletion, so no id is returned and no tag lookup is made.
        return zeroId.equals(newObjectId)
            ? null
            : maybeResolveTag(repository, newObjectId);
      }
    }
    try {
      // No pending change names this ref, so its current value in the repository is used.
      return repository.resolveRef(ref);
    } catch (GsException e) {
      throw TsException.wrap(e);
    }
  }

  @Nullable
  private static TsRefDelta findRefDelta(@NotNull List<TsRefDelta> refDeltas, @NotNull GsRef ref) {
    for (TsRefDelta refDelta : refDeltas) {
      if (refDelta.getRef().equals(ref)) {
        return refDelta;
      }
    }
    return null;
  }

  @NotNull
  private final Map<GsRef, GsObjectId> referenceToObjectId;

  private TsResolvedReferences(@NotNull Map<GsRef, GsObjectId> referenceToObjectId) {
    this.referenceToObjectId = referenceToObjectId;
  }

  @NotNull
  public Set<GsRef> getAllReferences() {
    // Returns the map's live key view, in the order refs were added.
    return referenceToObjectId.keySet();
  }

  @Nullable
  public GsObjectId getObjectId(@NotNull GsRef reference) {
    return referenceToObjectId.get(reference);
  }

  @NotNull
  private static GsObjectId maybeResolveTag(@NotNull GsRepository repository,
                                            @NotNull GsObjectId objectId) throws TsException {
    RevWalk revWalk = new RevWalk(repository.getGitRepository());
    try {
      try {
        // parseTag throws IncorrectObjectTypeException when the id names a commit or another
        // non-tag object. getObject yields the tagged object one level down, so a tag pointing at
        // another tag gives the inner tag's id.
        RevTag revTag = revWalk.parseTag(objectId.toObjectId());
        return GsObjectId.fromObjectIdNotNull(revTag.getObject().getId());
      } catch (IncorrectObjectTypeException e) {
        // not an annotated tag: keep the id as it is
        return objectId;
      } catch (IOException e) {
        throw TsException.wrap(e);
      }
    } finally {
      // Runs on every path, including the wrapped IOException.
      revWalk.dispose();
    }
  }
}
