package com.almworks.jira.structure.extension.generator.extender;

import com.almworks.integers.IntIterator;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cache of the children an extender found for parent issues, kept in the generation context between
 * generations; child issue IDs are kept as ints.
 */
public interface IntTreeIndex {
  /**
   * @return the children of the parent, or null if they are not in the index
   */
  @Nullable
  IntIterator getChildren(long parentId);

  /**
   * Puts the children of the parent, replacing what was there.
   */
  void add(long parentId, @NotNull LongList children);

  /**
   * Drops every entry, so every parent then reads as not cached and its children are read again.
   */
  void clear();

  /**
   * Drops what changed issues make stale: the entries of the issues as parents and those listing them as children.
   */
  void invalidate(@NotNull LongSet issues);

  /**
   * Drops the entries of the given parents.
   */
  void remove(@NotNull LongIterable parentIds);
}
