/*
 * Applies a batch of sync forest operations to one structure inside a single forest update
 * transaction and returns a copy of the resulting forest. Every operation runs against a caching
 * accessor. It loads a structure's forest from the underlying accessor once and then mirrors each
 * successful change onto that cached forest, so later operations see the effects of earlier ones
 * without reloading. A failed operation is sorted by its error code: edit-denied and
 * not-accessible errors abort the whole batch, and all other errors are logged so that the loop
 * continues.
 */
package com.almworks.jira.structure.ext.sync.links;

import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestAccessor;
import com.almworks.jira.structure.api.forest.ForestTransaction;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ForestOpApplier {
  private final StructureManager myStructureManager;

  public ForestOpApplier(StructureManager structureManager) {
    myStructureManager = structureManager;
  }
  
  /**
   * Operations are applied in collection order. They share one caching accessor, so a later
   * operation may depend on the forest changes an earlier one made.
   */
  public Forest apply(User user, final long structure, final Collection<SyncForestOp> ops, final SyncLogger log) throws StructureException {
    return myStructureManager.updateForest(user, false, new ForestTransaction<Forest>() {
      @Override
      public Forest transaction(@NotNull ForestAccessor accessor) throws StructureException {
        // wrap in caching accessor to avoid re-loading the forest for subsequent operations
        accessor = new ForestCachingAccessor(accessor);
        for (SyncForestOp op : ops) {
          try {
            // A failure here is routed to handleOpException. If that method rethrows, the
            // exception leaves the transaction and the remaining operations are skipped.
            op.apply(structure, accessor);
          } catch (StructureException e) {
            handleOpException(log, op, e);
          }
        }
        // The returned forest is a copy of the cached forest, which already reflects every
        // operation that succeeded.
        return accessor.getForest(structure).copy();
      }
    });
  }

  /**
   * Access errors are rethrown because no further operation on this structure could succeed.
   * Parent-permission refusals are warned per issue, and anything else is logged at info level.
   */
  private static void handleOpException(SyncLogger log, SyncForestOp op, StructureException e) throws StructureException {
    switch (e.getError()) {
    case STRUCTURE_EDIT_DENIED:
    case STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE:
      throw e;
    case FOREST_CHANGE_PROHIBITED_BY_PARENT_PERMISSIONS:
      log.warn("Error while synchronizing issue", log.issue(e.getIssue()), ":", e.getProblemDetails());
      return;
    // An INVALID_MOVE from an Add is taken to mean the issue is already in the structure and only
    // logged at debug level. The same error from any other operation is logged with its stack
    // trace.
    case INVALID_MOVE:
      if (op instanceof SyncForestOp.Add)
        log.debug("did not add", StructureUtil.getDebugIssueString(e.getIssue()), "because it has already been added to the structure");
      else
        log.warnException(e, "encountered internal error");
      return;
    }

    // all other errors are only logged
    log.info(e, "could not apply", op);
  }

  /**
   * A write-through accessor: each change goes to the delegate first and is repeated on the cached
   * forest only if the delegate reports that something changed.
   */
  private static class ForestCachingAccessor implements ForestAccessor {
    private final ForestAccessor myDelegate;
    private final Map<Long, Forest> myForestCache = new HashMap<Long, Forest>();

    public ForestCachingAccessor(ForestAccessor delegate) {
      myDelegate = delegate;
    }

    @NotNull
    @Override
    public Forest getForest(@Nullable Long structureId) throws StructureException {
      // A null or non-positive id is rejected before the cache is consulted. It uses the same
      // error as an inaccessible structure, so handleOpException rethrows it.
      if (structureId == null || structureId <= 0) {
        throw new StructureException(StructureError.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, structureId, null);
      }
      Forest forest = myForestCache.get(structureId);
      if (forest == null) {
        forest = myDelegate.getForest(structureId);
        myForestCache.put(structureId, forest);
      }
      return forest;
    }

    @Override
    public boolean addIssue(@Nullable Long structure, @Nullable Long issue, @Nullable Long under, @Nullable Long after) throws StructureException {
      // The cache is updated only when the delegate returns true, so a refused add leaves the
      // cached forest unchanged.
      boolean result = myDelegate.addIssue(structure, issue, under, after);
      if (result) {
        getForest(structure).addIssue(Util.nnl(issue), Util.nnl(under), Util.nnl(after));
      }
      return result;
    }

    @Override
    public boolean moveSubtree(@Nullable Long structure, @Nullable Long issue, @Nullable Long under, @Nullable Long after) throws StructureException {
      boolean result = myDelegate.moveSubtree(structure, issue, under, after);
      if (result) {
        getForest(structure).moveSubtree(Util.nnl(issue), Util.nnl(under), Util.nnl(after));
      }
      return result;
    }

    @NotNull
    @Override
    public Forest removeSubtree(@Nullable Long structure, @Nullable Long issue) throws StructureException {
      Forest removed = myDelegate.removeSubtree(structure, issue);
      // An empty removed forest means the delegate removed nothing, so the cached forest is left
      // alone.
      if (!removed.isEmpty()) {
        getForest(structure).removeSubtree(Util.nnl(issue));
      }
      return removed;
    }

    @Override
    public void mergeForest(@Nullable Long structureId, @Nullable Forest forest, @Nullable Long under, @Nullable Long after) throws StructureException {
      myDelegate.mergeForest(structureId, forest, under, after);
      // mergeForest returns no result, so the merge is mirrored onto the cached forest every time
      // the delegate call returns normally.
      getForest(structureId).mergeForest(forest, Util.nnl(under), Util.nnl(after));
    }
  }
}
