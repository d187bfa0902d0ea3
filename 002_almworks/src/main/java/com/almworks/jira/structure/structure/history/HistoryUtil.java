/*
 * Packs a structure id and a version into one long history id, unpacks it, and picks the nearer of
 * two such ids. It also replays a history entry's changes onto an ArrayForest, either forward
 * (apply) or backward (applyInverse). Both replay methods can widen each change's single "after"
 * row list with that row's preceding siblings. Those siblings are read from the forest at the
 * moment the change is applied.
 */
package com.almworks.jira.structure.structure.history;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.WritableLongList;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.util.CommonUtil;

public class HistoryUtil {
  public static final long SYNCHRONIZER_NONE = -2;
  public static final long SYNCHRONIZER_ANY = -1;

  /**
   * The structure id goes in the high 32 bits and the version in the low 32; for example,
   * structure 5 with version 7 gives 5<<32|7 = 21474836487. The asserts keep the id positive and
   * int-sized and the version non-negative, so the OR never spills into the high half.
   */
  public static long hid(long structureId, int version) {
    assert structureId > 0 : structureId;
    assert structureId <= Integer.MAX_VALUE : structureId;
    assert version >= 0 : version;
    return ((long) CommonUtil.toInt(structureId)) << 32 | version;
  }

  public static long structureId(long hid) {
    // An arithmetic shift drops the version bits; the id was positive, so no sign bits leak in.
    return hid >> 32;
  }

  public static int version(long hid) {
    return (int) hid;
  }

  /**
   * Returns whichever of hid1 and hid2 shares hid's structure and has the smaller version
   * distance. A candidate that is 0 or belongs to another structure gets distance -1 and is
   * ineligible, a tie goes to hid2, and 0 comes back when neither qualifies. Example: versions 10
   * against 7 and 12 give d1=3 and d2=2, so hid2 is returned.
   */
  public static long closest(long hid, long hid1, long hid2) {
    int d1 = hid1 != 0 && structureId(hid1) == structureId(hid) ? Math.abs(version(hid) - version(hid1)) : -1;
    int d2 = hid2 != 0 && structureId(hid2) == structureId(hid) ? Math.abs(version(hid) - version(hid2)) : -1;
    if (d1 < 0 && d2 < 0)
      return 0;
    if (d1 < 0)
      return hid2;
    if (d2 < 0)
      return hid1;
    return d1 < d2 ? hid1 : hid2;
  }

  public static void apply(ArrayForest forest, HistoryEntry entry, boolean addSiblingsToEntry) throws StructureException {
    for (HistoryEntry.Change change : entry.getChanges()) {
      if (addSiblingsToEntry)
        addSiblings(forest, change.getAfterFrom());
      switch (change.getOperation()) {
        case MOVE:
          long under = StructureUtil.lastOrZero(change.getPathTo());
          long after = StructureUtil.lastOrZero(change.getAfterTo());
          // Roots are moved one at a time, each placed after the root moved before it, so they
          // keep their relative order under the new parent.
          for (LongIterator it : change.getForest().getRoots()) {
            forest.moveSubtree(it.value(), under, after);
            after = it.value();
          }
          break;
        case ADD:
        case COPY:
          forest.mergeForest(change.getForest(), StructureUtil.lastOrZero(change.getPathTo()), StructureUtil.lastOrZero(change.getAfterTo()));
          break;
        case REMOVE:
          for (LongIterator it : change.getForest().getRoots()) {
            forest.removeSubtree(it.value());
          }
          break;
        default:
          throw new IllegalArgumentException(String.valueOf(change.getOperation()));
      }
      if (addSiblingsToEntry)
        addSiblings(forest, change.getAfterTo());
    }
  }

  public static void applyInverse(ArrayForest forest, HistoryEntry entry, boolean addSiblingsToEntry) throws StructureException {
    // Changes are undone last to first, with the from and to roles swapped, so the forest returns
    // to its state before the entry.
    for (int i = entry.getChanges().size() - 1; i >= 0; i--) {
      HistoryEntry.Change change = entry.getChanges().get(i);
      // This mirrors apply: the after-to list is widened before undoing and the after-from list
      // afterwards, each while that row still sits where the change recorded it.
      if (addSiblingsToEntry)
        addSiblings(forest, change.getAfterTo());
      switch (change.getOperation()) {
        case ADD:
        case COPY:
          for (LongIterator it : change.getForest().getRoots()) {
            forest.removeSubtree(it.value());
          }
          break;
        case REMOVE:
          forest.mergeForest(change.getForest(), StructureUtil.lastOrZero(change.getPathFrom()), StructureUtil.lastOrZero(change.getAfterFrom()));
          break;
        case MOVE:
          long under = StructureUtil.lastOrZero(change.getPathFrom());
          long after = StructureUtil.lastOrZero(change.getAfterFrom());
          for (LongIterator it : change.getForest().getRoots()) {
            forest.moveSubtree(it.value(), under, after);
            after = it.value();
          }
          break;
        default:
          throw new IllegalArgumentException(String.valueOf(change.getOperation()));
      }
      if (addSiblingsToEntry)
        addSiblings(forest, change.getAfterFrom());
    }
  }

  /**
   * Prepends to the one-row list the siblings that precede that row in the forest, so the list
   * ends with the row itself. The list must be a WritableLongList; a null or empty list is left
   * untouched.
   */
  private static void addSiblings(Forest forest, LongList after) {
    if (after == null || after.isEmpty())
      return;
    assert after.size() == 1 : "only one <after> row expected: " + after;
    ((WritableLongList) after).insertAll(0, forest.getPrecedingSiblings(after.get(0)));
  }
}
