package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.row.IdPartitioning;
import com.almworks.jira.structure.util.Util;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Absolute path of an item singled out by the item IDs.
 * The path is intended to be robust in case of the structure reordering rows.
 */
public final class ItemPath implements RowIdentity {
  private final @NotNull List<RowSpec> myPath;

  // updated path found during the last resolve, if it differs from myPath
  private transient volatile List<RowSpec> myNewPath;

  public ItemPath(long rowId, @NotNull ItemForest forest) {
    this(createPath(forest.getForest().indexOf(rowId), forest));
  }

  public ItemPath(@NotNull List<RowSpec> path) {
    myPath = path;
  }

  /**
   * Construct a reproducible, known good path for the item at the given index in the forest.
   */
  private static @NotNull List<RowSpec> createPath(int index, @NotNull ItemForest forest) {
    List<RowSpec> result = new ArrayList<>();
    LongArray path = forest.getForest().getPathForIndex(index);
    for (int i=path.size()-1; i>=0; i--) {
      long rowId = path.get(i);
      StructureRow row = forest.getRow(rowId);
      if (IdPartitioning.isPersistentId(rowId) && !isMainItemType(row.getItemId()))
        // Persistent rows of non-main item types are identified by their row ID directly;
        // the path above such a row is not needed
      {
        result.add(new RowIdSpec(rowId));
        break;
      }
      // Temporary row IDs do not survive a rebuild, so no path element may rest on one.
      assert !IdPartitioning.isTemporaryId(rowId): path;
      result.add(new ItemIdSpec(row.getItemId(), row.getSemantics(), IdPartitioning.isPersistentId(rowId)));
    }
    Collections.reverse(result);
    // The returned path is immutable, so it can be shared between instances and used as an
    // equals/hashCode key.
    return ImmutableList.copyOf(result);
  }

  private static boolean isMainItemType(@NotNull ItemIdentity itemId) {
    // issues and Confluence pages are identified by item, even when their rows are persistent
    return CoreIdentities.isIssue(itemId) || Util.isConfluencePage(itemId);
  }

  @Override
  public long resolve(ItemForest forest, long lastRowId) {
    // Clears any update found on an earlier resolve, so getUpdated reports only what this call
    // found.
    myNewPath = null;
    // The last known row ID is tried first because it is cheap and keeps the same row when it is
    // still there; the search by path runs only when that row has gone.
    return matchRow(lastRowId, forest) ? lastRowId : matchPath(forest);
  }

  /**
   * Check if the row with the given {@code rowId} is present in the forest.
   * If it is, also update our path.
   */
  private boolean matchRow(long rowId, ItemForest forest) {
    if (!RowIdentity.isFound(rowId))
      return false;

    int index = forest.getForest().indexOf(rowId);
    if (index < 0)
      return false;

    updatePath(index, forest);
    return true;
  }

  /**
   * Find the item corresponding to our path.
   * Row ordering is not taken into account.
   */
  private long matchPath(ItemForest forest) {
    // Returns -1 for an empty path or an empty forest, the same value used for "not found".
    if (myPath.isEmpty() || forest.getForest().isEmpty())
      return -1L;

    int subForestOffset = 0;
    Forest subForest = forest.getForest();

    RowSpec first = myPath.get(0);
    if (first instanceof RowIdSpec) {
      long parentId = ((RowIdSpec) first).getRowId();
      assert parentId != 0L;
      if (myPath.size() == 1)
        // the path consists of a single row ID
        return subForest.containsRow(parentId) ? parentId : -1L;
      // When the path starts with a RowIdSpec, the search is limited to that row's subtree. A null
      // subtree means the root row is not in the forest.
      subForestOffset = subForest.indexOf(parentId);
      subForest = subForest.copySubforestAtIndex(subForestOffset);
      if (subForest == null)
        return -1L;
      // Example: if the root row is at index 10, a subtree index of 0 maps to forest index 11.
      subForestOffset++; // subforest indices are shifted by one relative to the parent's index
    }

    RowSpec last = myPath.get(myPath.size() - 1);
    IntArray candidates = new IntArray();
    for (int i = 0; i < subForest.size(); i++) {
      long rowId = subForest.getRow(i);
      if (last.matches(forest.getRow(rowId)))
        candidates.add(i);
    }
    if (candidates.isEmpty())
      return -1L;

    // check if the trimmed path to the item matches the path to the candidate
    List<RowSpec> subPath = myPath.subList(first instanceof RowIdSpec ? 1 : 0, myPath.size() - 1);
    candidate:
    for (IntIterator it : candidates) {
      LongArray path = subForest.getParentPathForIndex(it.value());

      if (path.size() != subPath.size())
        continue;
      for (int i = 0; i < subPath.size(); i++)
        if (!subPath.get(i).matches(forest.getRow(path.get(i))))
          continue candidate;

      // The first candidate whose whole ancestor path matches wins, whatever the order of its
      // siblings.
      return subForest.getRow(it.value());
    }

    // When several candidates match but none has a matching path, the choice is ambiguous, so
    // nothing is returned.
    if (candidates.size() == 1) {
      // the only candidate has a different path; accept it and remember its new path
      updatePath(candidates.get(0) + subForestOffset, forest);
      return subForest.getRow(candidates.get(0));
    }

    return -1;
  }

  /**
   * Stores a new path only when it differs from myPath, so getUpdated returns null while the path
   * is unchanged.
   */
  private void updatePath(int index, ItemForest forest) {
    List<RowSpec> path = createPath(index, forest);
    if (!path.equals(myPath))
      myNewPath = path;
  }

  @Override
  public RowIdentity getUpdated() {
    List<RowSpec> newPath = myNewPath;
    return newPath != null ? new ItemPath(newPath) : null;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ItemPath && ((ItemPath) o).myPath.equals(myPath);
  }

  @Override
  public int hashCode() {
    return myPath.hashCode();
  }

  @Override
  public String toString() {
    return myPath.toString();
  }

  @NotNull
  public List<RowSpec> getPath() {
    return myPath;
  }

  /**
   * Element of item path.
   */
  public abstract static class RowSpec {
    /**
     * Says whether a row in the forest stands for this path element.
     */
    abstract boolean matches(StructureRow row);
  }

  /**
   * A rowId specification - the root of a path; never matches a row by its contents.
   */
  public static final class RowIdSpec extends RowSpec {
    final long rowId;

    public RowIdSpec(long rowId) {
      assert rowId != 0;
      this.rowId = rowId;
    }

    @Override
    boolean matches(StructureRow row) {
      // A RowIdSpec is found by its row ID in matchPath, never by comparing row contents.
      return false;
    }

    public long getRowId() {
      return rowId;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof RowIdSpec && ((RowIdSpec) o).rowId == rowId;
    }

    @Override
    public int hashCode() {
      return Long.hashCode(rowId);
    }

    @Override
    public String toString() {
      return String.valueOf(rowId);
    }
  }

  /**
   * An ItemIdentity specification - matches row with the same ItemIdentity and the same semantics.
   * Also records whether the row was persistent.
   */
  public static final class ItemIdSpec extends RowSpec {
    final @NotNull ItemIdentity itemId;
    final long semantics;
    final boolean persistent;

    public ItemIdSpec(@NotNull ItemIdentity itemId,
      long semantics, boolean persistent)
    {
      this.itemId = itemId;
      this.semantics = semantics;
      this.persistent = persistent;
    }

    @Override
    boolean matches(StructureRow row) {
      // The persistent flag is ignored when matching, so a row that stopped being persistent still
      // matches; it does count in equals.
      return itemId.equals(row.getItemId()) && semantics == row.getSemantics();
    }

    public @NotNull ItemIdentity getItemId() {
      return itemId;
    }

    public long getSemantics() {
      return semantics;
    }

    public boolean isPersistent() {
      return persistent;
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof ItemIdSpec) {
        ItemIdSpec t = (ItemIdSpec) o;
        return itemId.equals(t.itemId) && semantics == t.semantics && persistent == t.persistent;
      }
      return false;
    }

    @Override
    public int hashCode() {
      int hash = itemId.hashCode();
      hash = 31 * hash + Long.hashCode(semantics);
      hash = 31 * hash + Boolean.hashCode(persistent);
      return hash;
    }

    @Override
    public String toString() {
      return CoreItemTypes.simplifyType(itemId.toString())
        + ':' + semantics + (persistent ? "p" : "");
    }
  }
}
