/*
 * Defines how rows are read, created as transient rows and searched, with two implementations.
 * RowManagerBacked forwards each call to the row manager, mapping itemVisible to an item access
 * mode. Temporary works only in memory over a given item forest: source rows come from that
 * forest, new transient rows get fresh negative ids and are held in a map, and findRows does
 * nothing. In Temporary, getRow throws MissingRowException for any id that is neither a source row
 * nor a created row.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.ShallowRow;
import com.almworks.jira.structure.api.row.SimpleRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.StructureRows;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.jira.structure.row.RowManagerInternals;

import java.util.function.LongPredicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface RowStore {
  @NotNull
  StructureRow getRow(long rowId, Boolean itemVisible) throws MissingRowException;

  long createTransientRow(@NotNull ItemIdentity itemId, long semantics, long creatorId, long originalId);

  void findRows(@Nullable ItemIdentity itemId, long creatorId, @NotNull LongPredicate consumer);

  class RowManagerBacked implements RowStore {
    private final RowManagerInternals myRowManager;

    public RowManagerBacked(RowManagerInternals rowManager) {
      myRowManager = rowManager;
    }

    @NotNull
    @Override
    public StructureRow getRow(long rowId, Boolean itemVisible) throws MissingRowException {
      StructureRow row;
      // null keeps the row manager's default access handling, true loads the item but skips the
      // access check, and false loads without the item and returns a shallow row.
      if (itemVisible == null) {
        row = myRowManager.getRow(rowId);
      } else if (itemVisible) {
        row = myRowManager.getRow(rowId, ItemAccessMode.SKIP_ACCESS_CHECK);
      } else {
        //this is a bit inefficient since a non-shallow row is loaded first and then made shallow
        row = StructureRows.makeShallow(myRowManager.getRow(rowId, ItemAccessMode.ITEM_NOT_NEEDED));
      }
      return row;
    }

    @Override
    public long createTransientRow(@NotNull ItemIdentity itemId, long semantics, long creatorId, long originalId) {
      return myRowManager.createTransientRow(itemId, semantics, creatorId, originalId);
    }

    @Override
    public void findRows(@Nullable ItemIdentity itemId, long creatorId, @NotNull LongPredicate consumer) {
      myRowManager.findRows(itemId, creatorId, consumer);
    }
  }

  class Temporary implements RowStore {
    private final ItemForest mySourceForest;
    private final LongOpenHashSet mySourceRowIds;
    private final ItemResolver myItemResolver;
    private final LongObjHppcOpenHashMap<StructureRow> myCreatedRows = new LongObjHppcOpenHashMap<>();
    /**
     * Created rows count down from here, so their ids stay below every source row id.
     */
    private long myNextRowId = -100;

    public Temporary(ItemForest sourceForest, ItemResolver itemResolver) {
      mySourceForest = sourceForest;
      myItemResolver = itemResolver;
      mySourceRowIds = LongOpenHashSet.createFrom(sourceForest.getForest().getRows());
      // Starts at -100, drops to the smallest source id, then goes one below: for sources 1 and 2
      // the first created id is -101; for sources 5 and -120 it is -121.
      for (LongIterator it : mySourceRowIds) {
        myNextRowId = Math.min(myNextRowId, it.value());
      }
      myNextRowId--;
    }

    @NotNull
    @Override
    public StructureRow getRow(long rowId, Boolean itemVisible) throws MissingRowException {
      // Source ids are read from the forest and any other id from the created rows; an id found in
      // neither throws.
      StructureRow row = mySourceRowIds.contains(rowId) ? mySourceForest.getRow(rowId) : myCreatedRows.get(rowId);
      if (row == null) {
        throw new MissingRowException(rowId);
      }
      StructureRow delegate;
      // Only false gives a ShallowRow; null and true both build a SimpleRow through the resolver,
      // passing whether itemVisible was given at all.
      if (itemVisible == null || itemVisible) {
        delegate = SimpleRow.create(rowId, row.getItemId(), row.getSemantics(), myItemResolver, itemVisible != null);
      } else {
        delegate = new ShallowRow(rowId, row.getItemId(), row.getSemantics());
      }
      // The result is always a TransientRow carrying the stored row's creator and original ids,
      // whatever visibility was asked for.
      return new TransientRow(delegate, TransientRow.getCreatorId(row), TransientRow.getOriginalId(row));
    }

    @Override
    public long createTransientRow(@NotNull ItemIdentity itemId, long semantics, long creatorId, long originalId) {
      // Post-decrement hands out the current id and moves the counter down, so each id is used
      // once within this store.
      long rowId = myNextRowId--;
      myCreatedRows.put(rowId, new TransientRow(new ShallowRow(rowId, itemId, semantics), creatorId, originalId));
      return rowId;

    }

    @Override
    public void findRows(@Nullable ItemIdentity itemId, long creatorId, @NotNull LongPredicate consumer) {
      // the temporary store does not look up rows
    }
  }
}
