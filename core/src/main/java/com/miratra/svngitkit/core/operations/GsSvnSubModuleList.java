package com.miratra.svngitkit.core.operations;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains different lists related to submodules.
 *
 */
public class GsSvnSubModuleList {
  
  /** Empty list instance */
  public static final GsSvnSubModuleList EMPTY = new GsSvnSubModuleList(false, null, null, null, null, null);
  
  /**
   * Never null after construction; each field holds either an empty list or a read-only view.
   */
  private final List<GsSvnSubModuleStatus> workingTreeSvnSubmodules;
  private final List<GsSvnSubModuleStatus> indexSvnSubmodules;
  private final List<GsSvnSubModuleStatus> indexBaseSvnSubModules;
  private final List<GsSvnSubModuleStatus> indexOursSvnSubModules;
  private final List<GsSvnSubModuleStatus> indexTheirsSvnSubModules;

  /**
   * Stored as given; it is not derived from whether the stage lists are empty.
   */
  private final boolean hasConflict;

  /** 
   * Creates instance that contains lists of submodules
   * 
   * @param hasConflict <code>true</code> if repository has conflicts
   * @param workingTreeSvnSubmodules working tree submodules
   * @param indexSvnSubmodules index submodules
   * @param indexBaseSvnSubModules index submodules, base stage in case of merge conflicts
   * @param indexOursSvnSubModules index submodules, our stage in case of merge conflicts
   * @param indexTheirsSvnSubModules index submodules, their stage in case of merge conflicts 
   */
  public GsSvnSubModuleList(boolean hasConflict, @Nullable List<GsSvnSubModuleStatus> workingTreeSvnSubmodules, 
      @Nullable List<GsSvnSubModuleStatus> indexSvnSubmodules, @Nullable List<GsSvnSubModuleStatus> indexBaseSvnSubModules, 
      @Nullable List<GsSvnSubModuleStatus> indexOursSvnSubModules, @Nullable List<GsSvnSubModuleStatus> indexTheirsSvnSubModules) {
    this.hasConflict = hasConflict;
    // Every argument is optional; EMPTY passes null for all five lists.
    this.workingTreeSvnSubmodules = getUnmodifiableList(workingTreeSvnSubmodules);
    this.indexSvnSubmodules = getUnmodifiableList(indexSvnSubmodules);
    this.indexBaseSvnSubModules = getUnmodifiableList(indexBaseSvnSubModules);
    this.indexOursSvnSubModules = getUnmodifiableList(indexOursSvnSubModules);
    this.indexTheirsSvnSubModules = getUnmodifiableList(indexTheirsSvnSubModules);
  }

  /**
   * Returns a list of svn submodules in working tree.
   *
   * @return list of svn submodules in working tree
   */
  @NotNull
  public List<GsSvnSubModuleStatus> getWorkingTreeSvnSubmodules() {
    return workingTreeSvnSubmodules;
  }

  /**
   * Returns a list of svn submodules in index.
   *
   * @return list of svn submodules in index, or Collections.&lt;GsSvnSubModuleStatus&gt;emptyList()
   *         if index contains no svn submodules
   */
  @NotNull
  public List<GsSvnSubModuleStatus> getIndexSvnSubmodules() {
    return indexSvnSubmodules;
  }

  /**
   * Returns a list of submodules in index_base.
   *
   * @return list of svn submodules in index_base, or Collections.&lt;GsSvnSubModuleStatus&gt;emptyList()
   *         if index_base contains no svn submodules
   */
  @NotNull
  public List<GsSvnSubModuleStatus> getIndexBaseSvnSubModules() {
    return indexBaseSvnSubModules;
  }

  /**
   * Returns a list of submodules in index_ours.
   *
   * @return list of svn submodules in index_ours, or Collections.&lt;GsSvnSubModuleStatus&gt;emptyList()
   *         if index_ours contains no svn submodules
   */
  @NotNull
  public List<GsSvnSubModuleStatus> getIndexOursSvnSubModules() {
    return indexOursSvnSubModules;
  }

  /**
   * Returns a list of submodules in index_theirs.
   *
   * @return list of svn submodules in index_theirs, or Collections.&lt;GsSvnSubModuleStatus&gt;emptyList()
   *         if index_theirs contains no svn submodules
   */
  @NotNull
  public List<GsSvnSubModuleStatus> getIndexTheirsSvnSubModules() {
    return indexTheirsSvnSubModules;
  }

  /**
   * Checks if index contains conflicts
   *
   * @return <code>true</code> if index contains conflicts, otherwise <code>false</code>
   */
  public boolean hasConflict() {
    return hasConflict;
  }

  /**
   * Returns the most appropriate list of svn submodules.
   * This method returns getIndexOursSvnSubModules() if index has conflicts, and otherwise the result of getWorkingTreeSvnSubmodules()
   *
   * @return the most appropriate list of svn submodules
   */
  @NotNull
  public List<GsSvnSubModuleStatus> getAppropriateSvnSubModules() {
    // On conflict the working tree list is ignored and the "ours" stage is returned. That list is
    // empty if none was passed, even when the working tree list is not.
    if (!hasConflict()) {
      return getWorkingTreeSvnSubmodules();
    } else {
      return getIndexOursSvnSubModules();
    }
  }
  
  @NotNull
  private static List<GsSvnSubModuleStatus> getUnmodifiableList(@Nullable List<GsSvnSubModuleStatus> list) {
    // Null becomes the shared empty list, so no getter ever returns null. A non-null argument is
    // wrapped as a read-only view, not copied, so later changes to the caller's list show through.
    return (list == null) ? Collections.<GsSvnSubModuleStatus>emptyList() : Collections.unmodifiableList(list);
  }

}
