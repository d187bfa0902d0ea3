/*
 * Replays and undoes single structure history entries on a Forest, and lists the issues that a
 * forest version shows. apply carries an entry forward using its pathTo and afterTo fields, while
 * applyInverse performs the opposite operation of the same type using pathFrom and afterFrom. An
 * entry with a null or empty forest, or of a type other than ADD, MOVE or REMOVE, leaves the
 * target unchanged.
 */
package com.almworks.jira.structure.history;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.util.StructureUtil;

public class HistoryUtil {
  public static final long SYNCHRONIZER_NONE = -2;
  public static final long SYNCHRONIZER_ANY = -1;

  /**
   * For ADD, the whole entry forest is merged under the parent that StructureUtil.lastOrZero takes
   * from pathTo. MOVE and REMOVE act on the issue at index 0 of a forest that is asserted to hold
   * one root.
   */
  public static void apply(Forest target, HistoryEntry entry) throws StructureException {
    if (target == null || entry == null || entry.forest == null || entry.forest.isEmpty())
      return;
    if (entry.type == HistoryEntryType.ADD)
      target.mergeForest(entry.forest, StructureUtil.lastOrZero(entry.pathTo), entry.afterTo);
    else if (entry.type == HistoryEntryType.MOVE) {
      assert entry.forest.getRoots().size() == 1;
      target.moveSubtree(entry.forest.getIssue(0), StructureUtil.lastOrZero(entry.pathTo), entry.afterTo);
    } else if (entry.type == HistoryEntryType.REMOVE) {
      assert entry.forest.getRoots().size() == 1;
      target.removeSubtree(entry.forest.getIssue(0));
    }
  }

  public static void applyInverse(Forest target, HistoryEntry entry) throws StructureException {
    if (target == null || entry == null || entry.forest == null || entry.forest.isEmpty())
      return;
    // Undoing ADD removes every root of the added forest together with its subtree.
    if (entry.type == HistoryEntryType.ADD) {
      for (LongIterator iter : entry.forest.getRoots()) {
        target.removeSubtree(iter.value());
      }
    } else if (entry.type == HistoryEntryType.MOVE) {
      assert entry.forest.getRoots().size() == 1;
      target.moveSubtree(entry.forest.getIssue(0), StructureUtil.lastOrZero(entry.pathFrom), entry.afterFrom);
    } else if (entry.type == HistoryEntryType.REMOVE) {
      assert entry.forest.getRoots().size() == 1;
      target.mergeForest(entry.forest, StructureUtil.lastOrZero(entry.pathFrom), entry.afterFrom);
    }
  }

  public static LongArray getAllPresentedIssues(ForestVersion version) {
    if (version == null)
      return new LongArray();
    LongArray result = version.fullForest != null ? new LongArray(version.fullForest.getIssues()) : new LongArray();
    // A REMOVE change also contributes the issues of its own forest, so the removed issues are
    // listed alongside those of the full forest.
    if (version.change != null && version.change.type == HistoryEntryType.REMOVE && version.change.forest != null)
      result.addAll(version.change.forest.getIssues());
    return result;
  }
}
