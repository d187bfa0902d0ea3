package com.almworks.jira.structure.api.forest.item;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.ShallowRow;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.HashMap;
import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds an {@link ImmutableItemForest} of new rows. New rows get temporary negative IDs (-2, -3, ...)
 * until they are stored; -1 is left out, it stands for the super-root in attribute loading. A row's item is resolved
 * when asked for, by the host's {@link ItemResolver} with the current user's access check.
 */
public class ItemForestBuilderImpl implements ItemForestBuilder {
  private final LongArray myRows = new LongArray();
  private final IntArray myDepths = new IntArray();
  private final Map<Long, StructureRow> myRowMap = new HashMap<>();
  private int myDepth;

  @NotNull
  public ItemForestBuilderImpl nextRow(@NotNull ItemIdentity itemId, long semantics) {
    // Ids count down from -2: the first row is -2, the second -3, the third -4.
    long rowId = -(myRows.size() + 2);
    myRows.add(rowId);
    myDepths.add(myDepth);
    myRowMap.put(rowId, new NewRow(rowId, itemId, semantics));
    return this;
  }

  @NotNull
  @Override
  public ItemForestBuilderImpl nextRow(@NotNull ItemIdentity itemId) {
    return nextRow(itemId, 0);
  }

  /** The id of the row added last (undefined if none). */
  public long getCurrentRowId() {
    // With n rows the last is -(n+1); with none this gives -1, which is no row.
    return -(myRows.size() + 1);
  }

  /** Next rows go under the last added row. */
  @NotNull
  public ItemForestBuilderImpl nextLevel() {
    // Throws when the last row is shallower than the current depth, e.g. two nextLevel calls with
    // no row between them.
    if (myRows.isEmpty() || myDepths.get(myDepths.size() - 1) < myDepth) {
      throw new IllegalStateException("no row to go under at depth " + myDepth);
    }
    myDepth++;
    return this;
  }

  @NotNull
  public ItemForestBuilderImpl prevLevel() {
    // The top level is depth 0; going above it throws.
    if (myDepth == 0) throw new IllegalStateException("already at the top level");
    myDepth--;
    return this;
  }

  @NotNull
  public ImmutableItemForest build() {
    // Lists and map are copied, so the builder can keep adding rows without changing a forest
    // already built.
    return new ImmutableItemForest(new ArrayForest(new LongArray(myRows), new IntArray(myDepths), true).makeImmutable(),
      new HashMap<>(myRowMap));
  }

  @Override
  public String toString() {
    return "builder" + myRows + myDepths;
  }

  private static final class NewRow extends ShallowRow {
    NewRow(long rowId, @NotNull ItemIdentity itemId, long semantics) {
      super(rowId, itemId, semantics);
    }

    @Nullable
    @Override
    public <I> I getItem(@NotNull Class<I> itemClass) {
      // The resolver is looked up on every call; nothing is cached in the row.
      return ComponentAccessor.getOSGiComponentInstanceOfType(ItemResolver.class).resolveItem(getItemId(), itemClass);
    }
  }
}
