/*
 * Validates a ForestAction against the current forest before it is applied, visiting the action
 * and throwing INVALID_FOREST_OPERATION at the first rule it breaks. Rows being removed or moved
 * must be in the forest. Any non-zero under, after or before anchor must also be in the forest,
 * and after and before must have under as their parent. A move may not place rows beneath a row
 * whose path contains one of them. Three flags can relax the removed-row, moved-row and add-after
 * checks.
 */
package com.almworks.jira.structure.forest;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.raw.Forest;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Checks some invariant conditions on the action to be applied.
 */
public class ActionSanityCheck implements ForestAction.Visitor {
  private final Forest myForest;
  /**
   * When true, Remove skips checking that its rows exist; the next two flags do the same for moved
   * rows and for an Add's after anchor.
   */
  private final boolean myIgnoreRemovedRowMissing;
  private final boolean myIgnoreMovedRowMissing;
  private final boolean myIgnoreAddAfterRowProblems;

  public ActionSanityCheck(Forest forest) {
    this(forest, false, false, false);
  }

  /**
   * Only a Boolean.TRUE value turns a flag on; an absent key or any other value, such as the
   * string "true", leaves it off.
   */
  public ActionSanityCheck(Forest forest, Map<String, Object> parameters) {
    this(forest, Boolean.TRUE.equals(parameters.get("updateSanityCheck.ignoreRemoveRowMissing")),
      Boolean.TRUE.equals(parameters.get("updateSanityCheck.ignoreMovedRowMissing")),
      Boolean.TRUE.equals(parameters.get("updateSanityCheck.ignoreAddAfterRowProblems")));
  }

  public ActionSanityCheck(Forest forest, boolean ignoreRemovedRowMissing, boolean ignoreMovedRowMissing, boolean ignoreAddAfterRowProblems) {
    myForest = forest;
    myIgnoreRemovedRowMissing = ignoreRemovedRowMissing;
    myIgnoreMovedRowMissing = ignoreMovedRowMissing;
    myIgnoreAddAfterRowProblems = ignoreAddAfterRowProblems;
  }

  /**
   * Uses the strict form, with all three relaxing flags off.
   */
  public static void check(Forest forest, ForestAction action) throws StructureException {
    action.accept(new ActionSanityCheck(forest));
  }

  @Override
  public void visit(@NotNull ForestAction.Remove r) throws StructureException {
    if (!myIgnoreRemovedRowMissing)
      for (LongIterator it : r.getRowIds())
        checkPresent(it.value(), it.value());
  }

  @Override
  public void visit(@NotNull ForestAction.Move m) throws StructureException {
    if (!myIgnoreMovedRowMissing)
      for (LongIterator it : m.getRowIds())
        checkPresent(it.value(), it.value());
    // Anchor errors are reported against the first moved row, or against 0 when the action moves
    // no rows.
    long rowId = firstOrZero(m.getRowIds());
    checkPresentOrZero(m.getUnder(), rowId);
    checkPresentOrZero(m.getAfter(), rowId);
    checkPresentOrZero(m.getBefore(), rowId);
    checkParent(m.getUnder(), m.getAfter(), rowId);
    checkParent(m.getUnder(), m.getBefore(), rowId);
    checkMoveUnderItself(m.getRowIds(), m.getUnder());
  }

  @Override
  public void visit(@NotNull ForestAction.Add a) throws StructureException {
    // For Add and Copy, anchor errors are reported against the first row of the fragment's forest.
    long rowId = firstOrZero(a.getFragment().getForest().getRows());
    checkPresentOrZero(a.getUnder(), rowId);
    // This flag skips both the presence check and the parent check of after, while before is still
    // checked in full.
    if (!myIgnoreAddAfterRowProblems)
      checkPresentOrZero(a.getAfter(), rowId);
    checkPresentOrZero(a.getBefore(), rowId);
    if (!myIgnoreAddAfterRowProblems)
      checkParent(a.getUnder(), a.getAfter(), rowId);
    checkParent(a.getUnder(), a.getBefore(), rowId);
  }

  @Override
  public void visit(@NotNull ForestAction.Copy c) throws StructureException {
    long rowId = firstOrZero(c.getFragment().getForest().getRows());
    checkPresentOrZero(c.getUnder(), rowId);
    checkPresentOrZero(c.getAfter(), rowId);
    checkPresentOrZero(c.getBefore(), rowId);
    checkParent(c.getUnder(), c.getAfter(), rowId);
    checkParent(c.getUnder(), c.getBefore(), rowId);
    // Each row of the copied fragment needs an entry in getOriginalRows; the first row without one
    // fails the copy.
    for (LongIterator it : c.getFragment().getForest().getRows())
      if (!c.getOriginalRows().containsKey(it.value()))
        throw StructureErrors.INVALID_FOREST_OPERATION.forRow(it.value()).withMessage("Row " + it.value() + " has no mapping.");
  }

  private void checkPresent(long rowId, long reportRowId) throws StructureException {
    if (!myForest.containsRow(rowId))
      throw StructureErrors.INVALID_FOREST_OPERATION.forRow(reportRowId).withMessage("Row " + rowId + " is not in the forest.");
  }

  private void checkPresentOrZero(long rowId, long reportRowId) throws StructureException {
    // Zero means no anchor, so there is nothing to check.
    if (rowId != 0)
      checkPresent(rowId, reportRowId);
  }

  private void checkParent(long parent, long child, long reportRowId) throws StructureException {
    // Example: under=5 and after=7, where row 7's parent is 3, fails with "Row 7 is not under row
    // 5."; a zero child is never checked.
    if (child != 0 && myForest.getParent(child) != parent)
      throw StructureErrors.INVALID_FOREST_OPERATION.forRow(reportRowId).withMessage("Row " + child + " is not under row " + parent + ".");
  }

  private void checkMoveUnderItself(LongList rowIds, long under) throws StructureException {
    if (under != 0) {
      // If the path of the destination contains a moved row, that row would end up beneath itself.
      // For example, moving row 4 under row 9 fails when the path to 9 contains 4.
      LongSet path = LongOpenHashSet.createFrom(myForest.getPath(under));
      for (LongIterator it : rowIds) {
        long rowId = it.value();
        if (path.contains(rowId)) {
          throw StructureErrors.INVALID_FOREST_OPERATION.forRow(rowId)
            .withMessage("Moved row " + rowId + " is an ancestor of the destination parent row " + under);
        }
      }
    }
  }

  private long firstOrZero(LongList list) {
    return list.isEmpty() ? 0 : list.get(0);
  }
}
