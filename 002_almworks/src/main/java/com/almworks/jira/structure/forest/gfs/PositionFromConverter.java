/*
 * Each visit leaves add and copy actions as they are and rebuilds move and remove actions around
 * the row's id, looked up in the action context.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.forest.action.DomainAction;

import org.jetbrains.annotations.NotNull;

/**
 * replaces position-from in move and remove actions with the positions known to the action context
 */
public class PositionFromConverter implements DomainAction.Visitor<DomainAction> {
  private final GeneratorDriver.ActionContext myContext;

  public PositionFromConverter(GeneratorDriver.ActionContext context) {
    myContext = context;
  }

  @Override
  public DomainAction visit(@NotNull DomainAction.Add add) {
    return add;
  }

  @Override
  public DomainAction visit(@NotNull DomainAction.Copy copy) {
    return copy;
  }

  @Override
  public DomainAction visit(@NotNull DomainAction.Move move) {
    long rowId = move.getRow().getRowId();
    // The single from-position becomes two context positions, unadjusted then current, both keyed
    // by the row id; the row, fragment and target position carry over unchanged.
    return DomainAction.move(move.getRow(), move.getFragment(), myContext.unadjustedPosition(rowId),
      myContext.currentPosition(rowId), move.getPositionTo());
  }

  @Override
  public DomainAction visit(@NotNull DomainAction.Remove remove) {
    long rowId = remove.getRow().getRowId();
    return DomainAction.remove(remove.getRow(), remove.getFragment(), myContext.unadjustedPosition(rowId),
      myContext.currentPosition(rowId));
  }
}
