package com.almworks.jira.structure.copy;

import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.clone.IssueClonerResult;
import com.almworks.jira.structure.forest.gfs.manual.Adjustment;
import com.almworks.jira.structure.forest.gfs.manual.ItemPath;
import com.almworks.jira.structure.forest.gfs.manual.RowIdentity;
import com.almworks.jira.structure.lifecycle.ExtensionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the copy's manual adjustments from the source structure's. The copy's skeleton was added in
 * the order of the copied source rows, so a source skeleton row is the copy's row at the same place;
 * issues that were cloned are named by their clones. An adjustment that names a row that was not
 * copied, or an item of a type that is not available, is not copied.
 */
class AdjustmentCopier {
  private final long myCopyId;
  private final Map<Long, Long> myClones;
  private final Forest mySourceForest;
  private final Forest myCopyForest;
  private final ExtensionService.StructureItemTypes myItemTypes;

  AdjustmentCopier(long copyId, @Nullable IssueClonerResult clonerResult, @NotNull ForestCopierResult copierResult,
    @NotNull Forest copySkeleton, @NotNull ExtensionService.StructureItemTypes itemTypes)
  {
    myCopyId = copyId;
    // Without cloning, every issue keeps its own id.
    myClones = clonerResult == null ? Collections.emptyMap() : clonerResult.getNewIssueIds();
    // Index i of the filtered source forest is row i of the copy's skeleton.
    mySourceForest = copierResult.getFilteredSourceForest();
    myCopyForest = copySkeleton;
    myItemTypes = itemTypes;
  }

  @Nullable
  Adjustment copy(@NotNull Adjustment adjustment) {
    try {
      // Each row and item an adjustment names must map, or the whole adjustment is dropped.
      if (adjustment instanceof Adjustment.Add) {
        Adjustment.Add add = (Adjustment.Add) adjustment;
        return new Adjustment.Add(copyFragment(add.getFragment()), row(add.getUnder()), row(add.getAfter()), row(add.getBefore()));
      }
      if (adjustment instanceof Adjustment.Move) {
        Adjustment.Move move = (Adjustment.Move) adjustment;
        return new Adjustment.Move(row(move.getMoved()), row(move.getUnder()), row(move.getAfter()), row(move.getBefore()));
      }
    } catch (NotCopied e) {
      return null;
    }
    // Adjustments of any other kind are not copied.
    return null;
  }

  private RowIdentity row(RowIdentity identity) throws NotCopied {
    if (identity instanceof RowIdentity.Simple) {
      return new RowIdentity.Simple(copiedRow(((RowIdentity.Simple) identity).getRowId()));
    }
    // A path maps its row ids to copy rows and its issues to their clones. A path step of any
    // other kind drops the adjustment.
    if (identity instanceof ItemPath) {
      List<ItemPath.RowSpec> path = new ArrayList<>();
      for (ItemPath.RowSpec spec : ((ItemPath) identity).getPath()) {
        if (spec instanceof ItemPath.RowIdSpec) {
          path.add(new ItemPath.RowIdSpec(copiedRow(((ItemPath.RowIdSpec) spec).getRowId())));
        } else if (spec instanceof ItemPath.ItemIdSpec) {
          ItemPath.ItemIdSpec item = (ItemPath.ItemIdSpec) spec;
          path.add(new ItemPath.ItemIdSpec(item(item.getItemId()), item.getSemantics(), item.isPersistent()));
        } else {
          throw new NotCopied();
        }
      }
      return new ItemPath(path);
    }
    // the forest root, or a row that is missing in the source as well
    return identity;
  }

  private long copiedRow(long sourceRowId) throws NotCopied {
    int index = mySourceForest.indexOf(sourceRowId);
    // Example: a source row at index 5 becomes the copy's row at index 5. An index past the copy's
    // size means that row was not copied.
    if (index < 0 || index >= myCopyForest.size()) {
      throw new NotCopied();
    }
    return myCopyForest.getRow(index);
  }

  private ItemIdentity item(ItemIdentity itemId) throws NotCopied {
    // An item whose type is not available drops the adjustment.
    if (myItemTypes.getItemType(itemId) == null) {
      throw new NotCopied();
    }
    // Issues that were not cloned, and all non-issue items, keep their identity.
    if (CoreIdentities.isIssue(itemId)) {
      Long clone = myClones.get(itemId.getLongId());
      if (clone != null) {
        return CoreIdentities.issue(clone);
      }
    }
    return itemId;
  }

  /**
   * Rebuilds the fragment with the same shape. Example: depths 0,1,1,0 call nextLevel() once
   * before the second row and prevLevel() once before the fourth.
   */
  private ItemForest copyFragment(ItemForest fragment) throws NotCopied {
    Forest forest = fragment.getForest();
    ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
    int depth = 0;
    for (int i = 0; i < forest.size(); i++) {
      int rowDepth = forest.getDepth(i);
      for (; depth < rowDepth; depth++) builder.nextLevel();
      for (; depth > rowDepth; depth--) builder.prevLevel();
      long rowId = forest.getRow(i);
      builder.nextRow(item(fragment.getRow(rowId).getItemId()), fragment.getRow(rowId).getSemantics());
    }
    return builder.build();
  }

  @Override
  public String toString() {
    return "AdjustmentCopier{copy=" + myCopyId + '}';
  }

  private static class NotCopied extends Exception {
    /**
     * Used only to unwind; building no stack trace keeps it cheap.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
      return this;
    }
  }
}
