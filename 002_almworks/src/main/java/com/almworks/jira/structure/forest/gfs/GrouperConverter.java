/*
 * Rewrites domain actions so that positions naming this grouper's own group rows point at real
 * rows instead. Each visit builds the same kind of action through the DomainAction factories,
 * keeping its rows and fragment and passing every position through convertPosition. Under handles
 * a group used as the parent. AfterBefore handles a group used as the after or before neighbour.
 * Both look up rows in the forest that ActionContext returns at the moment of conversion.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.jira.structure.forest.action.DomainAction;
import com.almworks.jira.structure.forest.action.DomainAction.Add;
import com.almworks.jira.structure.forest.action.DomainAction.Copy;
import com.almworks.jira.structure.forest.action.DomainAction.Move;
import com.almworks.jira.structure.forest.action.DomainAction.Remove;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver.ActionContext;

import org.jetbrains.annotations.NotNull;

import static com.almworks.jira.structure.forest.action.DomainAction.add;
import static com.almworks.jira.structure.forest.gfs.PositionImpl.position;

/**
 * Subclasses decide which part of a position to translate; the visit methods only route each
 * position through that hook.
 */
public abstract class GrouperConverter implements DomainAction.Visitor<DomainAction> {
  /**
   * Compared with the creator id of transient rows to recognise groups built by this grouper.
   */
  protected final long myGrouperId;
  protected final ActionContext myContext;

  public GrouperConverter(long grouperId, ActionContext context) {
    myGrouperId = grouperId;
    myContext = context;
  }

  @Override
  public DomainAction visit(@NotNull Add add) {
    return add(add.getFragment(), convertPosition(add.getPositionTo()));
  }

  @Override
  public DomainAction visit(@NotNull Copy copy) {
    return DomainAction.copy(copy.getFragment(), convertPosition(copy.getPositionTo()), copy.getOriginalRows());
  }

  @Override
  public DomainAction visit(@NotNull Move move) {
    // A move has two positions, and both are converted so that source and target are expressed the
    // same way.
    return DomainAction.move(move.getRow(), move.getFragment(), convertPosition(move.getPositionFrom()), convertPosition(move.getPositionTo()));
  }

  @Override
  public DomainAction visit(@NotNull Remove remove) {
    return DomainAction.remove(remove.getRow(), remove.getFragment(), convertPosition(remove.getPositionFrom()));
  }

  @NotNull
  protected abstract StructurePosition convertPosition(@NotNull StructurePosition position);

  // A group row is a transient row created by this grouper that has no original row behind it
  protected boolean isMyGroup(StructureRow row) {
    return TransientRow.getCreatorId(row) == myGrouperId && TransientRow.getOriginalId(row) == 0;
  }
  
  public static class Under extends GrouperConverter {
    public Under(long grouperId, ActionContext context) {
      super(grouperId, context);
    }

    @Override
    @NotNull
    protected StructurePosition convertPosition(@NotNull StructurePosition pos) {
      return position(convertUnder(pos.getUnder()), pos.getAfter(), pos.getBefore());
    }

    private StructureRow convertUnder(StructureRow row) {
      // A drop under a group becomes a drop under the group's parent in the current forest,
      // keeping the same after and before rows.
      if (isMyGroup(row))
        return myContext.getRow(myContext.currentForest().getParent(row.getRowId()));
      else
        return row;
    }
  }
  
  public static class AfterBefore extends GrouperConverter {
    public AfterBefore(long grouperId, ActionContext context) {
      super(grouperId, context);
    }

    @Override
    @NotNull
    protected StructurePosition convertPosition(@NotNull StructurePosition pos) {
      return position(pos.getUnder(), convertAfter(pos.getAfter()), convertBefore(pos.getBefore()));
    }

    private StructureRow convertAfter(StructureRow row) {
      if (isMyGroup(row)) {
        long lastChild = myContext.currentForest().getLastChild(row.getRowId());
        // A last child of 0 means the group has no children, so the row goes after nothing and
        // ROW_ZERO is returned.
        if (lastChild != 0)
          return myContext.getRow(lastChild);
        else
          return StructureRow.ROW_ZERO;
      } else
        return row;
    }

    private StructureRow convertBefore(StructureRow row) {
      if (isMyGroup(row)) {
        Forest forest = myContext.currentForest();
        // the row right after the group is its first child if it is one level deeper
        int index = forest.indexOf(row.getRowId()) + 1;
        // Example: for a group at index 4 with depth 1, a row at index 5 with depth 2 is returned.
        // If that row has depth 1, it is a sibling and ROW_ZERO is returned. ROW_ZERO is also
        // returned when the group is the last row, since index equals size, and when indexOf gives
        // a negative result.
        if (index > 0 && index < forest.size() && forest.getDepth(index) == forest.getDepth(index - 1) + 1)
          return myContext.getRow(forest.getRow(index));
        else
          return StructureRow.ROW_ZERO;
      } else
        return row;
    }
  }
}
