/*
 * Replays a list of forest changes on the forest returned by copy(), calling an overridable hook
 * before and after each change. run() takes the changes in list order, picks the before-hook for
 * the change's type, applies the change to the shared working forest, then calls the matching
 * after-hook.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;

import java.util.List;

/**
 * This class provides two-step simulation of changes.
 */
class ChangeSimulation {
  private final ArrayForest myForest;
  private final List<ForestChange> myChanges;

  public ChangeSimulation(Forest forest, List<ForestChange> changes) {
    // Changes are applied to this ArrayForest, not to the forest passed in.
    myForest = forest.copy();
    myChanges = changes;
  }

  /**
   * Each hook sees the forest exactly as it is just before or just after its own change, with all
   * earlier changes already applied.
   */
  public void run() {
    for (ForestChange c : myChanges) {
      beforeChange(c);
      c.apply(myForest);
      afterChange(c);
    }
  }

  private void beforeChange(ForestChange c) {
    // A change that is not an Add, Move, Remove or Reorder gets no hook but is still applied by
    // run().
    if (c instanceof ForestChange.Add)
      beforeAdd((ForestChange.Add) c, myForest);
    else if (c instanceof ForestChange.Move)
      beforeMove((ForestChange.Move) c, myForest);
    else if (c instanceof ForestChange.Remove)
      beforeRemove((ForestChange.Remove) c, myForest);
    else if (c instanceof ForestChange.Reorder)
      beforeReorder((ForestChange.Reorder) c, myForest);
  }

  /**
   * The hooks do nothing here, so a subclass overrides only the ones it needs.
   */
  protected void beforeAdd(ForestChange.Add add, Forest forest) {}
  protected void beforeMove(ForestChange.Move move, Forest forest) {}
  protected void beforeRemove(ForestChange.Remove remove, Forest forest) {}
  protected void beforeReorder(ForestChange.Reorder reorder, Forest forest) {}

  private void afterChange(ForestChange c) {
    if (c instanceof ForestChange.Add)
      afterAdd((ForestChange.Add) c, myForest);
    else if (c instanceof ForestChange.Move)
      afterMove((ForestChange.Move) c, myForest);
    else if (c instanceof ForestChange.Remove)
      afterRemove((ForestChange.Remove) c, myForest);
    else if (c instanceof ForestChange.Reorder)
      afterReorder((ForestChange.Reorder) c, myForest);
  }

  protected void afterAdd(ForestChange.Add add, Forest forest) {}
  protected void afterMove(ForestChange.Move move, Forest forest) {}
  protected void afterRemove(ForestChange.Remove remove, Forest forest) {}
  protected void afterReorder(ForestChange.Reorder reorder, Forest forest) {}

}
