/*
 * Keeps a fixed number of branch slots with parallel int arrays of weights and sizes, one entry
 * per slot index. scan asks a RefVisitor for a weight kind and a size kind per branch and stores
 * their numeric weights. The sums let callers compare whole slot arrangements, and copy or
 * copyInto snapshot an arrangement. applyCounts pushes the stored numbers onto the Branch objects
 * themselves.
 */
package org.tmatesoft.translator.branch;

import com.miratra.svngitkit.core.internal.Assertions;

import java.util.Arrays;
import java.util.Iterator;

import org.tmatesoft.translator.engine.ref.RefKind;
import org.tmatesoft.translator.engine.ref.RefVisitor;

// Holds a branch per slot together with the weight and size computed for it.
class BranchSlots implements Iterable<Branch> {

  /**
   * Package-visible, so code in this package can read or replace slots directly, as setBranch does
   * for one index.
   */
  final Branch[] branches;

  private final int[] weights;
  private final int[] sizes;

  BranchSlots(int size) {
    this.branches = new Branch[size];
    this.weights = new int[size];
    this.sizes = new int[size];
  }

  void scan(Visitor iter, RefVisitor visitor) {
    final VisitContext ctx = new VisitContext(this, iter);

    for (int i = 0; i < branches.length; i++) {
      // Empty slots still count, with the weight of RefKind.DEFAULT rather than zero.
      RefKind weight = RefKind.DEFAULT;
      RefKind sizeRef = RefKind.DEFAULT;
      final Branch branch = branches[i];
      if (branch != null) {
        weight = visitor.visitWeight(branch, ctx);
        sizeRef = visitor.visitSize(branch, ctx);
      }

      weights[i] = weight.getWeight();
      sizes[i] = sizeRef.getWeight();
    }
  }

  int size() {
    return branches.length;
  }

  int totalSum() {
    return weightSum() + sizeSum();
  }

  int weightSum() {
    int sum = 0;
    for (final int weight : weights) {
      sum += weight;
    }
    return sum;
  }

  int sizeSum() {
    int sum = 0;
    for (final int size : sizes) {
      sum += size;
    }
    return sum;
  }

  BranchSlots copy() {
    final BranchSlots c = new BranchSlots(size());
    copyInto(c);
    return c;
  }

  void copyInto(BranchSlots dst) {
    // Both sides must have the same number of slots. Branch references are copied, not the Branch
    // objects, so the copies share them.
    Assertions.assertEquals(size(), dst.size());

    System.arraycopy(branches, 0, dst.branches, 0, branches.length);
    System.arraycopy(weights, 0, dst.weights, 0, weights.length);
    System.arraycopy(sizes, 0, dst.sizes, 0, sizes.length);
  }

  int sizeAt(int i) {
    return sizes[i];
  }

  int weightAt(int i) {
    return weights[i];
  }

  void setBranch(int index, Branch branch) {
    branches[index] = branch;
  }

  @Override
  public Iterator<Branch> iterator() {
    // Iterates the live array in slot order, null slots included.
    return Arrays.asList(branches).iterator();
  }

  /**
   * Null slots are skipped; the counts stay only in this object.
   */
  void applyCounts() {
    for (int i = 0; i < branches.length; ++i) {
      Branch branch = branches[i];
      if (branch != null) {
        branch.setWeight(weights[i]);
        branch.setSize(sizes[i]);
      }
    }
  }

  /**
   * Only the counts are zeroed; the branches stay in their slots.
   */
  void reset() {
    for (int i = 0; i < branches.length; i++) {
      weights[i] = 0;
      sizes[i] = 0;
    }
  }
}
