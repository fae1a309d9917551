/*
 * Answers revision-to-commit queries for one remote ref and one uuid, which may be null, by
 * building RevisionRange queries on the repository's metadata storage and reading either the first
 * binding or all bindings returned. The lookups go through latestFetchedRevision: -1 means no cap,
 * and any other value makes smartMin clamp the caller's bound to it, so bindings above the last
 * fetched revision stay hidden. A missing single binding becomes GsCommitBinding.NULL rather than
 * null, and a missing list becomes an empty list.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsCommitBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.IGsMetadataStorage;
import com.miratra.svngitkit.core.operations.IGsMetadataStorage.RevisionRange;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.miratra.svngitkit.core.operations.IGsMetadataStorage.BoundKind.EXCLUDING;
import static com.miratra.svngitkit.core.operations.IGsMetadataStorage.BoundKind.INCLUDING;

/**
 * <p>
 * Maps SVN revisions to commits of one remote ref, using the bindings kept in the repository's metadata storage.
 * </p>
 */
public class GsRevisionCommitMatcher implements IGsRevisionCommitMatcher {
  private GsRepository repository;
  private String remoteRefName;
  private String uuid;
  /**
   * Starts at -1, meaning no cap; once the setter has run, it is 0 or more.
   */
  private long latestFetchedRevision;

  public GsRevisionCommitMatcher(GsRepository repository, @Nullable String uuid, String remoteRefName) throws GsException {
    this.repository = repository;
    this.remoteRefName = remoteRefName;
    this.uuid = uuid;
    this.latestFetchedRevision = -1;
  }

  public void setLatestFetchedRevision(long latestFetchedRevision) {
    // Zero and every negative value, -1 included, become 0, so this setter cannot bring back the
    // uncapped state.
    if (latestFetchedRevision <= 0) {
      this.latestFetchedRevision = 0;
    } else {
      this.latestFetchedRevision = latestFetchedRevision;
    }
  }

  @Override
  public long getLatestRevision() throws GsException {
    // With a cap of 0 no query is made; otherwise a cap of 120 and a last binding at 150 give 120,
    // and with no cap the binding's 150 is returned.
    if (latestFetchedRevision == 0) {
      return 0;
    }
    return smartMin(latestFetchedRevision, getOneBindingInRange(LAST_BINDING_RANGE).getRevision());
  }

  @Override
  public long getMinimalRevision() throws GsException {
    if (latestFetchedRevision == 0) {
      return 0;
    }
    // A cap of 120 and a first binding at 5 give 5, so the result never goes past the fetched
    // revisions.
    return smartMin(latestFetchedRevision, getOneBindingInRange(FIRST_BINDING_RANGE).getRevision());
  }

  @Override
  public GsObjectId getLatestCommitId() throws GsException {
    // The cap is not applied here; the commit id comes from the last binding as stored.
    return getOneBindingInRange(LAST_BINDING_RANGE).getCommitId();
  }

  public GsObjectId getObjectIdByRevision(long revision) throws GsException {
    // While the cap is still -1 there is no cap, so the binding is looked up as is.
    if (latestFetchedRevision != -1 && latestFetchedRevision < revision) {
      return null;
    }
    return getObjectIdNotLatherThanRevision(revision);
  }

  @Override
  public GsObjectId getObjectIdNotLatherThanRevision(long revision) throws GsException {
    // The range starts at the capped revision and runs to 0, with a limit of one; with a cap of
    // 100 and a revision of 130 it starts at 100.
    RevisionRange range = new RevisionRange(
        smartMin(latestFetchedRevision, revision),
        INCLUDING,
        0,
        INCLUDING,
        1);
    return getOneBindingInRange(range).getCommitId();
  }

  @Override
  public GsObjectId getObjectIdAfterRevision(long revision, long maxRevision) throws GsException {
    // Only the upper bound is capped; the lower bound is the caller's revision as given.
    RevisionRange range = new RevisionRange(
        revision,
        INCLUDING,
        smartMin(latestFetchedRevision, maxRevision),
        INCLUDING,
        1);
    return getOneBindingInRange(range).getCommitId();
  }

  @Override
  public GsObjectId getObjectIdBeforeRevision(long revision, long minRevision) throws GsException {
    // The starting revision is capped, while minRevision is used as given.
    RevisionRange range = new RevisionRange(
        smartMin(latestFetchedRevision, revision),
        INCLUDING,
        minRevision,
        INCLUDING,
        1);
    return getOneBindingInRange(range).getCommitId();
  }

  @Override
  public long getRevisionBeforeRevision(long revision, long minRevision) throws GsException {
    // Same range as getObjectIdBeforeRevision, but the binding's revision is returned instead of
    // its commit.
    RevisionRange range = new RevisionRange(
        smartMin(latestFetchedRevision, revision),
        INCLUDING,
        minRevision,
        INCLUDING,
        1);
    return getOneBindingInRange(range).getRevision();
  }

  @Override
  public long getRevisionAfterRevision(long revision, long maxRevision) throws GsException {
    // Same range as getObjectIdAfterRevision, but the binding's revision is returned instead of
    // its commit.
    RevisionRange range = new RevisionRange(
        revision,
        INCLUDING,
        smartMin(latestFetchedRevision, maxRevision),
        INCLUDING,
        1);
    return getOneBindingInRange(range).getRevision();
  }

  @Override
  public boolean putObjectIdRevisionPair(GsObjectId objectId, long revision)
      throws GsException {
    // Always returns true; a storage failure arrives as a GsException instead.
    getMetadataStorage().bindCommit(uuid, remoteRefName, revision, objectId);
    return true;
  }

  @NotNull
  @Override
  public long[] getAllRevisions() throws GsException {
    // The upper bound is latestFetchedRevision as stored, and the limit -1 asks for every binding
    // rather than one.
    List<GsCommitBinding> bindings = getAllBindingInRange(new RevisionRange(
        0,
        INCLUDING,
        latestFetchedRevision,
        INCLUDING,
        -1));
    // The revisions keep the order in which the storage returned them.
    long[] revisions = new long[bindings.size()];
    int index = 0;
    for (GsCommitBinding binding : bindings) {
      revisions[index] = binding.getRevision();
      index++;
    }
    return revisions;
  }

  @NotNull
  @Override
  public List<GsObjectId> getObjectIdsForRange(long minRevision, long maxRevision) throws GsException {
    // Reversed bounds return an empty list without querying the storage.
    if (maxRevision < minRevision) {
      return Collections.emptyList();
    }
    RevisionRange range = new RevisionRange(
        minRevision,
        INCLUDING,
        smartMin(latestFetchedRevision, maxRevision),
        INCLUDING,
        -1);
    List<GsCommitBinding> bindings = getAllBindingInRange(range);
    List<GsObjectId> ids = new LinkedList<>();
    for (GsCommitBinding binding : bindings) {
      ids.add(binding.getCommitId());
    }
    return ids;
  }

  @Override
  public void removeAll() throws GsException {
    // Removes the bindings for this uuid and ref only; latestFetchedRevision is left unchanged.
    getMetadataStorage().deleteAllBindings(uuid, remoteRefName);
  }

  /**
   * Passed to getOneBindingInRange to fetch the binding treated as the latest one.
   */
  private final static RevisionRange LAST_BINDING_RANGE = new RevisionRange(
      -1,
      EXCLUDING,
      0,
      INCLUDING,
      1
  );
  /**
   * Passed to getOneBindingInRange to fetch the binding treated as the first one.
   */
  private final static RevisionRange FIRST_BINDING_RANGE = new RevisionRange(
      0,
      INCLUDING,
      -1,
      EXCLUDING,
      1
  );
  private final static RevisionRange ALL_BINDINGS_RANGE = new RevisionRange(
      0,
      INCLUDING,
      -1,
      EXCLUDING,
      -1
  );

  /**
   * Returns the first binding of the result, or the NULL binding when there is none, so callers
   * read getRevision or getCommitId on it without a null check.
   */
  private GsCommitBinding getOneBindingInRange(RevisionRange range) throws GsException {
    List<GsCommitBinding> bindings = getMetadataStorage().getCommitBindings(uuid, remoteRefName, range);
    if (bindings == null || bindings.size() < 1) {
      return GsCommitBinding.NULL;
    }
    return bindings.get(0);
  }

  private List<GsCommitBinding> getAllBindingInRange(RevisionRange range) throws GsException {
    List<GsCommitBinding> bindings = getMetadataStorage().getCommitBindings(uuid, remoteRefName, range);
    if (bindings == null) {
      return Collections.emptyList();
    }
    return bindings;
  }

  private long smartMin(long latestFetchedRevision, long revision) {
    if (latestFetchedRevision == -1) {
      return revision;
    } else {
      return Math.min(latestFetchedRevision, revision);
    }
  }

  private IGsMetadataStorage getMetadataStorage() {
    return repository.getMetadataStorage();
  }
}
