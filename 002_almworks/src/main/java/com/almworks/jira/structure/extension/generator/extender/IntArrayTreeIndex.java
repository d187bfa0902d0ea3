package com.almworks.jira.structure.extension.generator.extender;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link IntTreeIndex} keeping each parent's children in an int array.
 */
public class IntArrayTreeIndex implements IntTreeIndex {
  /**
   * Keyed by parent issue ID. A parent with no entry is not cached, and getChildren gives null for
   * it. An empty array means the parent is cached and has no children.
   */
  private final Map<Long, IntArray> myChildren = new HashMap<>();

  @Nullable
  @Override
  public IntIterator getChildren(long parentId) {
    IntArray children = myChildren.get(parentId);
    return children == null ? null : children.iterator();
  }

  @Override
  public void add(long parentId, @NotNull LongList children) {
    IntArray ints = new IntArray(children.size());
    for (LongIterator it : children) {
      long child = it.value();
      // A child ID beyond the int range cannot be kept; the parent is then left out of the index,
      // so its children are looked up again each time.
      if (child != (int) child) {
        // Dropping the earlier entry as well means an out-of-range child never leaves an older,
        // stale list for this parent.
        myChildren.remove(parentId);
        return;
      }
      ints.add((int) child);
    }
    myChildren.put(parentId, ints);
  }

  @Override
  public void clear() {
    myChildren.clear();
  }

  @Override
  public void invalidate(@NotNull LongSet issues) {
    // This step drops the entries where a changed issue is the parent.
    remove(issues);
    // a changed child may have left its parent: the entries that list it are stale too
    myChildren.values().removeIf(children -> {
      for (IntIterator it : children) {
        // The int child is widened to long for the lookup, so it matches the long issue IDs in the
        // set.
        if (issues.contains(it.value())) return true;
      }
      return false;
    });
  }

  @Override
  public void remove(@NotNull LongIterable parentIds) {
    for (LongIterator it : parentIds)
      myChildren.remove(it.value());
  }
}
