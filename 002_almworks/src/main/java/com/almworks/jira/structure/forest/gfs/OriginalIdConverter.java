/*
 * Rewrites domain actions so that transient rows made by one creator are swapped for the rows they
 * were copied from, resolved through the action context. Each visit method rebuilds its action
 * from converted parts: rows via convertRow, positions via convertPosition, fragments via
 * convertFragment and copy maps via convertOriginalRows. A position under ROW_ZERO is re-rooted
 * under the parent row when a positive parent id is set, and convertForest applies the fragment
 * rewrite to a bare forest.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.jira.structure.forest.action.DomainAction;

import org.jetbrains.annotations.NotNull;

public class OriginalIdConverter implements DomainAction.Visitor<DomainAction> {
  private final long myCreatorId;
  private final long myParentId;
  private final GeneratorDriver.ActionContext myContext;

  OriginalIdConverter(long creatorId, long parentId, GeneratorDriver.ActionContext context) {
    myCreatorId = creatorId;
    myParentId = parentId;
    myContext = context;
  }

  @Override
  public DomainAction visit(@NotNull DomainAction.Add add) {
    return DomainAction.add(add.getFragment(), convertPosition(add.getPositionTo()));
  }

  @Override
  public DomainAction visit(@NotNull DomainAction.Copy copy) {
    return DomainAction.copy(copy.getFragment(), convertPosition(copy.getPositionTo()),
      convertOriginalRows(copy.getOriginalRows()));
  }

  @Override
  public DomainAction visit(@NotNull DomainAction.Move move) {
    return DomainAction.move(
      convertRow(move.getRow()),
      convertFragment(move.getFragment()),
      convertPosition(move.getPositionFrom()),
      convertPosition(move.getPositionTo()));
  }

  @Override
  public DomainAction visit(@NotNull DomainAction.Remove remove) {
    return DomainAction.remove(
      convertRow(remove.getRow()),
      convertFragment(remove.getFragment()),
      convertPosition(remove.getPositionFrom()));
  }

  private StructurePosition convertPosition(StructurePosition pos) {
    return PositionImpl.position(convertUnder(pos.getUnder()), convertRow(pos.getAfter()), convertRow(pos.getBefore()));
  }

  /**
   * A row is replaced only when it has a positive original id and was created by myCreatorId; any
   * other row, including transient rows of other creators, passes through unchanged.
   */
  private StructureRow convertRow(StructureRow row) {
    long originalId = TransientRow.getOriginalId(row);
    if (originalId > 0 && TransientRow.getCreatorId(row) == myCreatorId)
      return myContext.getRow(originalId);
    return row;
  }

  /**
   * With a positive myParentId, ROW_ZERO as the parent becomes the parent row from the context, so
   * converted actions land under it; with zero or a negative id ROW_ZERO stays.
   */
  private StructureRow convertUnder(StructureRow row) {
    if (row == StructureRow.ROW_ZERO)
      return myParentId > 0 ? myContext.getRow(myParentId) : row;
    return convertRow(row);
  }

  private LongObjMap<StructureRow> convertOriginalRows(LongObjMap<StructureRow> originalRows) {
    LongObjHppcOpenHashMap<StructureRow> result = new LongObjHppcOpenHashMap<StructureRow>(originalRows.size());
    for (LongObjIterator<StructureRow> it : originalRows)
      result.put(it.left(), convertRow(it.right()));
    return result;
  }

  /**
   * Builds a new row list in forest order, keeping each row's depth. Example: rows 10 (original
   * 3), 11, then 12 (original 3) with child 13 become 3, 11, because 12 repeats original 3 and is
   * dropped together with 13.
   */
  private ItemForest convertFragment(ItemForest fragment) {
    Forest forest = fragment.getForest();
    LongArray rows = new LongArray(forest.size());
    IntArray depths = new IntArray(forest.size());
    LongOpenHashSet originals = LongOpenHashSet.createForAdd(forest.size());
    for (int i = 0; i < forest.size();) {
      long rowId = forest.getRow(i);
      StructureRow row = fragment.getRow(rowId);
      long originalId = TransientRow.getOriginalId(row);
      if (originalId > 0 && TransientRow.getCreatorId(row) == myCreatorId) {
        // include is true only the first time an id is added, so each original appears at most
        // once; the children of a first occurrence are still visited one by one.
        if (originals.include(originalId)) {
          rows.add(originalId);
          depths.add(forest.getDepth(i));
          i++;
        }
        else {
          // A repeated original skips its whole subtree by moving i to the index just after it.
          i = forest.getSubtreeEnd(i);
        }
      } else {
        rows.add(rowId);
        depths.add(forest.getDepth(i));
        i++;
      }
    }
    // When no row changed, the same fragment instance comes back and no new forest is built.
    if (rows.equals(forest.getRows()))
      return fragment;
    return new ContextBackedItemForest(new ArrayForest(rows, depths, true), myContext);
  }

  public Forest convertForest(Forest forest) {
    return convertFragment(new ContextBackedItemForest(forest, myContext)).getForest();
  }
}
