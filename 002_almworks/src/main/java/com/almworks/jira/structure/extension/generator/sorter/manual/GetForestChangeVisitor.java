/*
 * Translates a domain action into a forest change for a copy of the generator's subforest, with
 * every reference to one given row id rewritten as 0. Add and copy become an add of the fragment's
 * forest, move becomes a move of the fragment's root rows, and remove becomes a removal of all
 * fragment rows.
 */
package com.almworks.jira.structure.extension.generator.sorter.manual;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.WritableLongList;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.forest.action.DomainAction;

import org.jetbrains.annotations.NotNull;

/**
 * This visitor converts {@link DomainAction} into {@link ForestChange}, replacing all occurrences of the root row id with 0.
 */
class GetForestChangeVisitor implements DomainAction.Visitor<ForestChange> {
  /**
   * Row id that convert maps to 0; any other id passes through unchanged.
   */
  private final long myRootRowId;

  public GetForestChangeVisitor(long rootRowId) {
    myRootRowId = rootRowId;
  }

  @Override
  public ForestChange visit(@NotNull DomainAction.Add add) {
    StructurePosition to = add.getPositionTo();
    return new ForestChange.Add(add.getFragment().getForest(), convert(to.getUnder().getRowId()), convert(to.getAfter().getRowId()));
  }

  @Override
  public ForestChange visit(@NotNull DomainAction.Copy copy) {
    // A copy is handled exactly as the add it is equivalent to.
    return visit(copy.asAdd());
  }

  @Override
  public ForestChange visit(@NotNull DomainAction.Move move) {
    StructurePosition to = move.getPositionTo();
    return new ForestChange.Move(move.getFragment().getForest().getRoots(), convert(to.getUnder().getRowId()), convert(to.getAfter().getRowId()));
  }

  @Override
  public ForestChange visit(@NotNull DomainAction.Remove remove) {
    // Every row of the fragment is listed, not just its roots, and each id goes through convert.
    return new ForestChange.Remove(convert(remove.getFragment().getForest().getRows()));
  }

  private long convert(long rowId) {
    return rowId == myRootRowId ? 0 : rowId;
  }

  private LongList convert(LongList rows) {
    // Builds a new list of the same size and order, so the input list is left as it was.
    WritableLongList converted = new LongArray(rows.size());
    for (LongIterator it: rows) {
      converted.add(convert(it.value()));
    }
    return converted;
  }
}
