/*
 * Records how a set of branches changed by putting each branch into one of three lists: added,
 * deleted or unmodified. A replacement counts as a deletion of the old branch plus an addition of
 * the new one. Equality compares the three lists regardless of order, and the hash depends only on
 * list sizes, so it agrees with that equality.
 */
package org.tmatesoft.translator.history;

import java.util.ArrayList;
import java.util.List;

public class TsSubversionLayout {

  private final List<TsSubversionBranch> addedBranches;
  private final List<TsSubversionBranch> deletedBranches;
  private final List<TsSubversionBranch> unmodifiedBranches;

  public TsSubversionLayout() {
    this.addedBranches = new ArrayList<TsSubversionBranch>();
    this.deletedBranches = new ArrayList<TsSubversionBranch>();
    this.unmodifiedBranches = new ArrayList<TsSubversionBranch>();
  }

  public void addUnmodifiedBranch(TsSubversionBranch branch) {
    unmodifiedBranches.add(branch);
  }

  public void addDeletedBranch(TsSubversionBranch branch) {
    deletedBranches.add(branch);
  }

  public void addAddedBranch(TsSubversionBranch branch) {
    addedBranches.add(branch);
  }

  public void addReplacedBranch(TsSubversionBranch oldBranch, TsSubversionBranch branch) {
    deletedBranches.add(oldBranch);
    addedBranches.add(branch);
  }

  /**
   * The live lists are returned, so changes made by callers alter this layout.
   */
  public List<TsSubversionBranch> getAddedBranches() {
    return addedBranches;
  }

  public List<TsSubversionBranch> getDeletedBranches() {
    return deletedBranches;
  }

  public List<TsSubversionBranch> getUnmodifiedBranches() {
    return unmodifiedBranches;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Each branch goes on its own line, marked A for added, N for unmodified and D for deleted.
    builder.append("layout:\n");

    for (TsSubversionBranch branch : getAddedBranches()) {
      builder.append("A ").append(branch).append("\n");
    }

    for (TsSubversionBranch branch : getUnmodifiedBranches()) {
      builder.append("N ").append(branch).append("\n");
    }

    for (TsSubversionBranch branch : getDeletedBranches()) {
      builder.append("D ").append(branch).append("\n");
    }

    return builder.toString();
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    if (other == null || !(other.getClass() == getClass())) {
      return false;
    }

    TsSubversionLayout otherLayout = (TsSubversionLayout) other;
    return equals(unmodifiedBranches, otherLayout.unmodifiedBranches) &&
        equals(addedBranches, otherLayout.addedBranches) &&
        equals(deletedBranches, otherLayout.deletedBranches);
  }

  @Override
  public int hashCode() {
    // Sizes only: 2 unmodified, 1 added and 3 deleted give 2 + 31 + 39 = 72.
    return unmodifiedBranches.size() + 31 * addedBranches.size() + 13 * deletedBranches.size();
  }

  /**
   * Order-insensitive: with equal sizes, the lists match when removing every element of second
   * from a copy of first leaves nothing.
   */
  private static boolean equals(List<TsSubversionBranch> first, List<TsSubversionBranch> second) {
    if (first.size() != second.size()) {
      return false;
    }

    List<TsSubversionBranch> remaining = new ArrayList<TsSubversionBranch>(first);
    remaining.removeAll(second);

    return remaining.isEmpty();
  }

}
