/*
 * Static helpers over item forests for the generator forest code. mapItemForest rewrites rows
 * through a function and returns the input itself when no row changes, and clearGeneratorSemantics
 * builds on it to zero a fixed set of semantics values. The has* scans check row item kinds
 * through CoreIdentities and skip rows the fragment cannot resolve. isReorder tests whether a move
 * keeps the same parent row.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.ShallowRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.forest.action.DomainAction;
import com.almworks.jira.structure.util.functions.FunctionE;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class GfsUtil {
  public static final long STRUCTURE_ICF_GENERATOR_ID = -1;
  public static final long GENERATORS_ICF_GENERATOR_ID = -2;
  public static final long ADJUSTMENTS_ICF_GENERATOR_ID = -3;

  // row semantics that clearGeneratorSemantics resets to zero
  private static final LongSet CLEAR_SEMANTICS =
    LongOpenHashSet.createFrom(new long[]{1, 3, 4, 2});

  /**
   * Copy-on-write by identity. The map is created only at the first row whose mapped value is a
   * different instance, and it is back-filled with the unchanged rows before it; after that every
   * row goes in. With rows A, B, C where only B changes, A is back-filled at i=1, then B' and C
   * are put. If nothing changes, the same fragment object is returned.
   */
  public static <E extends Exception> ItemForest mapItemForest(@NotNull ItemForest fragment, @NotNull FunctionE<StructureRow, StructureRow, E> f) throws E {
    Forest forest = fragment.getForest();
    Map<Long, StructureRow> newRows = null;
    for (int i = 0; i < forest.size(); i++) {
      StructureRow oldRow = fragment.getRow(forest.getRow(i));
      StructureRow newRow = f.apply(oldRow);
      if (newRow != oldRow) {
        assert newRow != null;
        // The forest structure is reused as it is, so a replacement row must keep the row id it
        // stands in for.
        assert newRow.getRowId() == oldRow.getRowId();
        if (newRows == null) {
          // Capacity size/0.75+1 holds every row without a resize at the default load factor; for
          // example, 6 rows give 9.
          newRows = new HashMap<>((int) (forest.size() / 0.75) + 1);
          for (int j = 0; j < i; j++) {
            final long rowId = forest.getRow(j);
            newRows.put(rowId, fragment.getRow(rowId));
          }
        }
        newRows.put(oldRow.getRowId(), newRow);
      } else if (newRows != null) {
        newRows.put(oldRow.getRowId(), oldRow);
      }
    }
    return newRows == null ? fragment : ImmutableItemForest.of(forest, newRows);
  }

  public static ItemForest clearGeneratorSemantics(@NotNull ItemForest fragment) {
    return mapItemForest(fragment,
      row -> CLEAR_SEMANTICS.contains(row.getSemantics()) ? new ShallowRow(row.getRowId(), row.getItemId(), 0) : row);
  }

  /**
   * Returns true at the first resolvable generator row. Rows throwing MissingRowException are
   * skipped, so a fragment holding only missing rows yields false.
   */
  public static boolean hasGenerators(@NotNull ItemForest fragment) {
    for (LongIterator it : fragment.getForest().getRows()) {
      try {
        StructureRow row = fragment.getRow(it.value());
        if (!CoreIdentities.isGenerator(row.getItemId()))
          continue;
        return true;
      } catch (MissingRowException ignored) {
      }
    }
    return false;
  }

  public static boolean hasEffectors(@NotNull ItemForest fragment) {
    for (LongIterator it : fragment.getForest().getRows()) {
      try {
        StructureRow row = fragment.getRow(it.value());
        if (!CoreIdentities.isEffector(row.getItemId()))
          continue;
        return true;
      } catch (MissingRowException ignored) {
      }
    }
    return false;
  }

  /**
   * Missing rows are skipped here too, so an empty forest or one whose rows are all missing yields
   * true.
   */
  public static boolean hasOnlyGenerators(@NotNull ItemForest fragment) {
    for (LongIterator it : fragment.getForest().getRows()) {
      try {
        StructureRow row = fragment.getRow(it.value());
        if (CoreIdentities.isGenerator(row.getItemId()))
          continue;
        return false;
      } catch (MissingRowException ignored) {
      }
    }
    return true;
  }

  public static boolean isReorder(DomainAction.Move move) {
    return isReorder(move.getPositionFrom(), move.getPositionTo());
  }

  public static boolean isReorder(StructurePosition posFrom, StructurePosition posTo) {
    // Compares only the parent (under) row ids; the after and before neighbours play no part.
    return posTo.getUnder().getRowId() == posFrom.getUnder().getRowId();
  }
}
