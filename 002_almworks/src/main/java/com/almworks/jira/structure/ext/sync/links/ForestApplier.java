/*
 * Reconciles a structure's forest with a target forest built from links, asking a Resolver for
 * each conflict whether the structure or the links should win. applyForest copies the source
 * forest, walks the target forest placing each issue, then handles issues that have no links.
 * Results collect in three places: forest operations, links to remove and links to add as
 * child-to-parent pairs. Each forest operation is also applied at once to the working copy through
 * CurrentForestAccessor, so later checks see earlier moves. The collections are not cleared
 * between applyForest calls.
 */
package com.almworks.jira.structure.ext.sync.links;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestAccessor;
import com.almworks.jira.structure.services.ArrayForest;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.jira.structure.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ForestApplier {
  /**
   * Dummy structure id passed to forest operations; the accessor asserts it and sends every call
   * to the working copy.
   */
  private static final Long FAKE_STRUCTURE = -1L;

  private final LinksSyncParams myParams;
  private final LinkCollector myLinkCollector;
  private final IssueValidator myIssueValidator;
  private final SyncLogger myLog;
  private Forest myCurrentForest;
  /**
   * Searched with binarySearch, so it must be sorted ascending.
   */
  private LongArray myExistingIssues;
  private Forest myTargetForest;
  private LongArray myUnlinkedIssues;
  private Resolver myResolver;
  private final ForestAccessor myAccessor = new CurrentForestAccessor();
  private final List<SyncForestOp> myForestOps = new ArrayList<SyncForestOp>();
  private final Set<LinkBean> myRemovedLinks = new HashSet<LinkBean>();
  /**
   * Child issue to the parent it should be linked to, one parent for each child.
   */
  private final Map<Long, Long> myAddedLinks = new HashMap<Long, Long>();

  public ForestApplier(LinksSyncParams params, LinkCollector linkCollector, IssueValidator issueValidator,
    SyncLogger log)
  {
    myParams = params;
    myLinkCollector = linkCollector;
    myIssueValidator = issueValidator;
    myLog = log;
  }


  public void applyForest(Forest sourceForest, LongArray existingIssues, Forest targetForest, LongArray unlinked,
    Resolver resolver)
  {
    // Operations mutate myCurrentForest, so they run on sourceForest.copy() and not on
    // sourceForest itself.
    myCurrentForest = sourceForest.copy();
    myExistingIssues = existingIssues;
    myTargetForest = targetForest;
    myUnlinkedIssues = unlinked;
    myResolver = resolver;

    ForestWalker.walk(myTargetForest, new ForestWalker.Visitor() {
      @Override
      public void visitIssue(int index, long issue, int parentIndex, long parent) {
        placeIssue(issue, parent);
      }
    });
    if (myUnlinkedIssues != null && !myUnlinkedIssues.isEmpty())
      applyUnlinked();
  }



  private void placeIssue(long issue, long parent) {
    if (myExistingIssues.binarySearch(issue) >= 0) {
      // The issue may already have been moved out of the working copy by an earlier operation, in
      // which case it is skipped.
      int sourceIndex = myCurrentForest.indexOf(issue);
      if (sourceIndex < 0)
        return;
      long after = -1;
      // A target root is either skipped, when the issue can't be a link child, or expected to sit
      // under its nearest ancestor that can't be a link parent, since links can't express that
      // ancestor. In path A>B>C with only B invalid, C belongs under B.
      if (parent == 0) {
        if (!myIssueValidator.isValidChild(issue))
          return;
        long[] ua = findGoodParent(myCurrentForest, sourceIndex);
        parent = ua[0];
        after = ua[1];
      }
      int sourceParentIndex = myCurrentForest.getParentIndex(sourceIndex);
      long sourceParent = sourceParentIndex < 0 ? 0 : myCurrentForest.getIssue(sourceParentIndex);
      // A root of the target tree matches when its current parent is the ancestor findGoodParent
      // chose.
      if (parent != sourceParent) {
        wrongParent(issue, parent, sourceParent, after);
      }
    } else {
      issueAbsent(issue, parent);
    }
  }



  private void wrongParent(long issue, long parent, long sourceParent, long after) {
    // STRUCTURE keeps the forest and rewrites links: the link to the target parent is removed and
    // one to the current parent is added. LINKS moves the issue in the forest. Any other
    // resolution does nothing.
    ConflictResolution resolution = myResolver.resolvePresent(issue);
    if (resolution == ConflictResolution.STRUCTURE) {
      // Parent 0 means the top level, where there is no link to remove or create.
      if (parent > 0)
        removeLink(issue, parent);
      if (sourceParent > 0)
        createLink(issue, sourceParent);
    } else if (resolution == ConflictResolution.LINKS) {
      addForestOp(new SyncForestOp.Move(issue, parent, after));
    }
  }



  private void issueAbsent(long issue, long parent) {
    // The issue is in the target but not in the structure: STRUCTURE removes its link to the
    // target parent, and LINKS adds it to the forest.
    ConflictResolution resolution = myResolver.resolveAbsent(issue);
    if (resolution == ConflictResolution.STRUCTURE) {
      if (parent > 0)
        removeLink(issue, parent);
    } else if (resolution == ConflictResolution.LINKS) {
      addForestOp(new SyncForestOp.Add(issue, parent, -1));
    }
  }



  private void applyUnlinked() {
    if (myParams.getUnlinkedResolution() != UnlinkedResolution.REMOVE) {
      // unlinked issues are processed in reverse order unless they are being removed
      myUnlinkedIssues.reverse();
    }
    for (LongIterator it : myUnlinkedIssues) {
      long issue = it.value();
      // Issues that are no longer in the working copy are skipped.
      int index = myCurrentForest.indexOf(issue);
      if (index >= 0)
        unlinkedIssue(issue, index);
    }
  }



  private void unlinkedIssue(long issue, int index) {
    ConflictResolution resolution = myResolver.resolveUnlinked(issue);
    if (resolution == ConflictResolution.STRUCTURE) {
      // Under STRUCTURE the issue's current forest parent is written as a link; a top-level issue,
      // with parent 0, gets no link.
      long parent = myCurrentForest.getParent(issue);
      if (parent > 0)
        createLink(issue, parent);
    } else if (resolution == ConflictResolution.LINKS) {
      if (myParams.getUnlinkedResolution() == UnlinkedResolution.REMOVE) {
        addForestOp(new SyncForestOp.Remove(issue));
      } else {
        // A top-level issue is left where it is; deeper ones move under the nearest ancestor that
        // isn't a valid link parent.
        if (myCurrentForest.getDepth(index) > 0) {
          long[] ua = findGoodParent(myCurrentForest, index);
          addForestOp(new SyncForestOp.Move(issue, ua[0], ua[1]));
        }
      }
    }
  }



  /*
  Returns {under, after}: the nearest ancestor that is not a valid link parent and the path element below it;
  under is 0 if all ancestors are valid link parents
   */
  protected long[] findGoodParent(Forest forest, int index) {
    LongArray path = forest.getPathForIndex(index);
    if (path.isEmpty())
      return new long[] {0, -1};
    // Starts at size-2 to skip the issue itself and walks up toward the root. Path A>B>C for C: if
    // B is invalid the result is {B, C}; if only A is invalid, {A, B}; if both are valid, {0, A}.
    for (int i = path.size() - 2; i >= 0; i--) {
      long parent = path.get(i);
      if (!myIssueValidator.isValidParent(parent)) {
        return new long[] {parent, path.get(i + 1)};
      }
    }
    return new long[] {0, path.get(0)};
  }



  protected void addForestOp(SyncForestOp op) {
    // The operation is recorded even if applying it to the working copy fails; the failure is only
    // logged.
    myForestOps.add(op);
    try {
      op.apply(FAKE_STRUCTURE, myAccessor);
    } catch (StructureException e) {
      myLog.infoException(e, "Error applying", op);
    }
  }



  protected void createLink(long issue, long parent) {
    if (myIssueValidator.isValidChild(issue) && myIssueValidator.isValidParent(parent)) {
      // Only pairs with a valid child and a valid parent are recorded; a later call for the same
      // child replaces the parent, and the assertion expects it to be the same one.
      Long oldParent = myAddedLinks.put(issue, parent);
      assert oldParent == null || oldParent == parent : oldParent + " => " + issue + " <= " + parent;
    }
  }



  protected void removeLink(long issue, long parent) {
    myRemovedLinks.addAll(findLinks(parent, issue));
  }



  private Collection<LinkBean> findLinks(long parent, long child) {
    // The children map is keyed by the parent end of each link and the parents map by the child
    // end, so the intersection holds exactly the collected links joining this parent and child.
    boolean inward = myParams.isChildDirectionInward();
    Map<Long, List<LinkBean>> childrenMap = inward ? myLinkCollector.getTargetMap() : myLinkCollector.getSourceMap();
    Map<Long,List<LinkBean>> parentsMap = inward ? myLinkCollector.getSourceMap() : myLinkCollector.getTargetMap();
    List<LinkBean> pl = childrenMap.get(parent);
    List<LinkBean> cl = parentsMap.get(child);
    if (pl == null || cl == null)
      return Collections.emptySet();
    Set<LinkBean> rl = new HashSet<LinkBean>(pl);
    rl.retainAll(cl);
    return rl;
  }



  public List<SyncForestOp> getForestOps() {
    return myForestOps;
  }



  public Set<LinkBean> getRemovedLinks() {
    return myRemovedLinks;
  }



  public Map<Long, Long> getAddedLinks() {
    return myAddedLinks;
  }



  /**
   * Sends every accessor call to the working copy. A null or non-positive issue makes moveSubtree
   * throw, addIssue return false and removeSubtree return an empty forest.
   */
  private class CurrentForestAccessor implements ForestAccessor {
    @NotNull
    @Override
    public Forest getForest(@Nullable Long structureId) throws StructureException {
      assert FAKE_STRUCTURE.equals(structureId) : structureId;
      return myCurrentForest;
    }



    @Override
    public boolean moveSubtree(@Nullable Long structure, @Nullable Long issue, @Nullable Long under, @Nullable Long after)
      throws StructureException
    {
      assert FAKE_STRUCTURE.equals(structure) : structure;
      if (issue != null && issue > 0) {
        return myCurrentForest.moveSubtree(issue, Util.nnl(under), Util.nnl(after));
      } else {
        throw new StructureException(StructureError.ISSUE_MISSING_FROM_STRUCTURE, structure, issue);
      }
    }



    @Override
    public boolean addIssue(@Nullable Long structure, @Nullable Long issue, @Nullable Long under, @Nullable Long after)
      throws StructureException
    {
      assert FAKE_STRUCTURE.equals(structure) : structure;
      if (issue != null && issue > 0)
        return myCurrentForest.addIssue(issue, Util.nnl(under), Util.nnl(after));
      return false;
    }



    @NotNull
    @Override
    public Forest removeSubtree(@Nullable Long structure, @Nullable Long issue)
      throws StructureException
    {
      assert FAKE_STRUCTURE.equals(structure) : structure;
      if (issue != null && issue > 0)
        return myCurrentForest.removeSubtree(issue);
      return new ArrayForest();
    }



    @Override
    public void mergeForest(@Nullable Long structureId, @Nullable Forest forest, @Nullable Long under, @Nullable Long after) throws StructureException {
      assert FAKE_STRUCTURE.equals(structureId) : structureId;
      if (forest != null && !forest.isEmpty())
        myCurrentForest.mergeForest(forest, Util.nnl(under), Util.nnl(after));
    }
  }


  /**
   * Chooses a side for each conflict: an issue present in both but with a different parent, an
   * issue missing from the structure, or an issue with no links.
   */
  interface Resolver {
    ConflictResolution resolvePresent(long issue);

    ConflictResolution resolveAbsent(long issue);

    ConflictResolution resolveUnlinked(long issue);
  }
}
