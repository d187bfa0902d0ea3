package com.almworks.jira.structure.row;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowMapper;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.TransientRow;

import java.util.function.LongPredicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The row manager: rows with ids in the persistent range are kept in the database, rows in the transient range
 * (made by generators) in memory; each call goes to the manager of the id's range.
 */
public class RowManagerFacade implements RowManagerInternals {
  private final PersistentRowManager myPersistent;
  private final TransientRowManager myTransient;

  public RowManagerFacade(PersistentRowManager persistent, TransientRowManager transientRows) {
    myPersistent = persistent;
    myTransient = transientRows;
  }

  @NotNull
  @Override
  public StructureRow getRow(long rowId) throws MissingRowException {
    return getRow(rowId, ItemAccessMode.NORMAL_ACCESS);
  }

  @NotNull
  @Override
  public StructureRow getRow(long rowId, @NotNull ItemAccessMode access) throws MissingRowException {
    // 0, 1 and negative (temporary) ids are in neither range, so they are reported missing rather
    // than passed on.
    if (IdPartitioning.isPersistentId(rowId)) return myPersistent.getRow(rowId, access);
    if (IdPartitioning.isTransientId(rowId)) return myTransient.getRow(rowId, access);
    throw new MissingRowException(rowId);
  }

  @NotNull
  @Override
  public StructureRow getRow(long rowId, boolean allowRevive) throws MissingRowException {
    // allowRevive is not used; the lookup is the same as getRow(rowId).
    return getRow(rowId);
  }

  @NotNull
  @Override
  public LongIterator findRows(ItemIdentity item) {
    // Persistent rows come first, then transient ones; both consumers return true, so neither scan
    // stops early.
    LongArray rows = new LongArray();
    myPersistent.findRows(item, r -> {
      rows.add(r);
      return true;
    });
    myTransient.findRows(item, r -> {
      rows.add(r);
      return true;
    });
    return rows.iterator();
  }

  @Override
  public LongIterator findRows(ItemIdentity item, long creatorId) {
    // Only the transient manager keeps creators, so persistent rows are never returned here.
    LongArray rows = new LongArray();
    myTransient.findRows(item, creatorId, r -> {
      rows.add(r);
      return true;
    });
    return rows.iterator();
  }

  @Override
  public void findRows(@Nullable ItemIdentity item, long creatorId, @NotNull LongPredicate iteratee) {
    // item may be null here; it is passed on as it is.
    myTransient.findRows(item, creatorId, iteratee);
  }

  @Override
  public long createRow(ItemIdentity item, long semantics) {
    return myPersistent.createRow(item, semantics);
  }

  @Override
  public long createTransientRow(ItemIdentity item, long semantics, long creatorId, long originalId) {
    return myTransient.createRow(item, semantics, creatorId, originalId);
  }

  @Override
  public long restoreRow(long rowId, @NotNull ItemIdentity itemId, long semantics) {
    return myPersistent.restoreRow(rowId, itemId, semantics);
  }

  @Override
  public void filterPersistentRowsByItemType(LongList rows, String itemType, LongCollector collector) {
    myPersistent.filterPersistentRowsByItemType(rows, itemType, collector);
  }

  /** A row not in the forest is mapped to the nearest row it stands for (its original, and so on) that is there. */
  @Override
  public RowMapper createMapper(Forest forest) {
    return new RowMapper() {
      @Override
      public long mapRow(long rowId) {
        long row = rowId;
        // Follows the chain of originals until a row in the forest is found; an original of 0 ends
        // the chain and rowId is returned unchanged. E.g. 13 is not in the forest, its original 7
        // is not either, and 7's original 4 is: 13 maps to 4.
        while (row != 0 && !forest.containsRow(row)) {
          try {
            // Only the original id is read, so the row's item is not needed.
            row = TransientRow.getOriginalId(getRow(row, ItemAccessMode.ITEM_NOT_NEEDED));
          } catch (MissingRowException e) {
            // A row missing partway along breaks the chain; the starting row is then left as it
            // was.
            return rowId;
          }
        }
        return row == 0 ? rowId : row;
      }

      @Override
      public Mapping map(LongList rows) {
        LongArray mapped = new LongArray(rows.size());
        // The map is made only once some row moves; if none does, the result is the identical
        // mapping with no map at all.
        LongLongHppcOpenHashMap map = null;
        for (LongIterator it : rows) {
          long to = mapRow(it.value());
          mapped.add(to);
          // Rows that map to themselves stay out of the map.
          if (to != it.value()) {
            if (map == null) map = new LongLongHppcOpenHashMap();
            map.put(it.value(), to);
          }
        }
        return map == null ? Mapping.identical(rows) : Mapping.mapped(rows, mapped, map);
      }
    };
  }
}
