/*
 * Wraps each ForestOp kind in a peer that writes it as a short text token, applies its issue
 * changes to an IssueStructureMap for one structure, and tells whether the op stays within a
 * forest filtered to a given root; create picks the peer by the op's runtime type.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.ForestOp;
import com.almworks.jira.structure.rest.data.TransferFormat;
import com.almworks.jira.structure.services.StructurePluginHelper;

public abstract class ForestOpPeer {
  public abstract void encode(StringBuilder out, StructurePluginHelper helper);

  public abstract void updateIndex(IssueStructureMap issueIndex, long structureId);

  public abstract boolean canBeAppliedToForestFilteredForRoot(long root);


  /**
   * Null input yields null; Move, Remove and Add are the only kinds handled, and any other
   * ForestOp subtype throws IllegalArgumentException.
   */
  public static ForestOpPeer create(ForestOp op) {
    if (op == null)
      return null;
    if (op instanceof ForestOp.Move)
      return new Move(((ForestOp.Move) op));
    if (op instanceof ForestOp.Remove)
      return new Remove(((ForestOp.Remove) op));
    if (op instanceof ForestOp.Add)
      return new Add(((ForestOp.Add) op));
    throw new IllegalArgumentException("unknown ForestOp type " + op.getClass());
  }

  public static class Move extends ForestOpPeer {
    private final ForestOp.Move myMove;

    public Move(ForestOp.Move move) {
      myMove = move;
    }

    public void encode(StringBuilder builder, StructurePluginHelper helper) {
      // Produces "m.<issue>.<under>.<after>"; for example, issue 10 moved under 5 after 7 gives
      // "m.10.5.7".
      builder.append("m.").append(myMove.getIssue()).append('.').append(myMove.getUnder()).append('.').append(myMove.getAfter());
    }

    /**
     * Leaves the index untouched; only Remove and Add change which issues it lists for the
     * structure.
     */
    @Override
  public void updateIndex(IssueStructureMap issueIndex, long structureId) {
    }

    /**
     * Both the old and the new parent paths must contain the root, so a move into or out of the
     * filtered subtree is rejected.
     */
    public boolean canBeAppliedToForestFilteredForRoot(long root) {
      return myMove.getParentPathFrom().contains(root) && myMove.getParentPathTo().contains(root);
    }
  }

  public static class Remove extends ForestOpPeer {
    private final ForestOp.Remove myRemove;

    public Remove(ForestOp.Remove remove) {
      myRemove = remove;
    }

    public void encode(StringBuilder builder, StructurePluginHelper helper) {
      builder.append("d.").append(myRemove.getIssue());
    }

    @Override
  public void updateIndex(IssueStructureMap issueIndex, long structureId) {
      // Every issue in the removed subtree is dropped from the index, not just the top issue named
      // in the encoding.
      LongList issues = myRemove.getRemovedSubtree().getIssues();
      for (int i = 0; i < issues.size(); i++) {
        long issue = issues.get(i);
        issueIndex.remove(issue, structureId);
      }
    }

    public boolean canBeAppliedToForestFilteredForRoot(long root) {
      return myRemove.getParentPath().contains(root);
    }
  }

  public static class Add extends ForestOpPeer {
    private final ForestOp.Add myAdd;

    public Add(ForestOp.Add add) {
      myAdd = add;
    }

    public void encode(StringBuilder builder, StructurePluginHelper helper) {
      // The added forest is turned into a formula by TransferFormat, giving
      // "a.<under>.<after>.<formula>".
      String formula = TransferFormat.toFormula(myAdd.getAddedForest(), helper);
      builder.append("a.").append(myAdd.getUnder()).append('.').append(myAdd.getAfter()).append('.').append(formula);
    }

    @Override
  public void updateIndex(IssueStructureMap issueIndex, long structureId) {
      LongList issues = myAdd.getAddedForest().getIssues();
      for (int i = 0; i < issues.size(); i++) {
        long issue = issues.get(i);
        issueIndex.add(issue, structureId);
      }
    }

    @Override
  public boolean canBeAppliedToForestFilteredForRoot(long root) {
      return myAdd.getParentPath().contains(root);
    }
  }

}
