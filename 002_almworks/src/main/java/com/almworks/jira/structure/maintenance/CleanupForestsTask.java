/*
 * Removes rows for deleted or missing items from every structure's forest. checkStructures first
 * scans all structures, using DeadItemSeeker to collect dead item identities and missing row ids
 * into shared fields. It returns the ids of structures that contain any. For each of those,
 * findDeadRows reads the shared sets and sorts dead rows into ones to delete and ones to replace
 * with a "missing" folder. Replacements are applied before deletions. The whole run happens under
 * StructureAuth.sudo.
 */
package com.almworks.jira.structure.maintenance;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.action.ActionParameters;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestIterationControl;
import com.almworks.jira.structure.api.forest.raw.ForestParentChildrenClosure;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.DeadItemsCheckingItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.structure.StructureManagerInternals;
import com.atlassian.fugue.Pair;
import com.atlassian.jira.exception.DataAccessException;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CleanupForestsTask implements StructureMaintenanceTask {

  static final String KEY = "cleanupForests";
  /**
   * Passed only when adding a replacement folder, so the forest's size limit cannot block the
   * repair.
   */
  private final static Map<String, Object> IGNORE_SIZE_LIMIT = ImmutableMap.<String, Object>of("ignoreSizeLimit", true);
  private final StructureManagerInternals myStructureManager;
  private final DeadItemSeeker myDeadItemSeeker;
  private final RowManager myRowManager;
  /**
   * Filled by checkStructures across all structures and read by findDeadRows. It is cleared at the
   * start of each check.
   */
  private final ItemIdentitySet myDeadItems = new ItemIdentitySet();
  private final LongOpenHashSet myMissingRows = new LongOpenHashSet();

  public CleanupForestsTask(StructureManagerInternals structureManager, DeadItemSeeker deadItemSeeker, RowManager rowManager) {
    myStructureManager = structureManager;
    myDeadItemSeeker = deadItemSeeker;
    myRowManager = rowManager;
  }

  public CleanupForestsTask(StructureManagerInternals structureManager, RowManager rowManager, ExtensionService extensionService) {
    this(structureManager, new DeadItemSeeker(extensionService, rowManager), rowManager);
  }

  @Override
  public String toString() {
    return "cleanupForests";
  }

  @Override
  public boolean run() throws Exception {
    // A data access failure while checking aborts the run with false. A StructureException for one
    // structure marks the result false but lets the remaining structures be processed.
    return StructureAuth.sudo(new CallableE<Boolean, RuntimeException>() {
      @Override
      public Boolean call() throws RuntimeException {
        LongArray structuresToModify;
        try {
          structuresToModify = checkStructures();
        } catch (DataAccessException e) {
          logger.warn(this + ": problem checking issues", e);
          return false;
        }
        if (structuresToModify.isEmpty()) {
          logger.info(this + ": no deleted issues found");
          return true;
        }
        boolean success = true;
        for (LongIterator li : structuresToModify) {
          long id = li.value();
          try {
            ForestSource forestSource = myStructureManager.getForestSourceNoAccessCheck(id);
            LongOpenHashSet toDelete = new LongOpenHashSet();
            LongOpenHashSet toReplace = new LongOpenHashSet();
            findDeadRows(forestSource.getLatest().getForest(), toDelete, toReplace);
            replaceItems(forestSource, toReplace);
            deleteItems(forestSource, toDelete);
          } catch (StructureException e) {
            success = false;
            logger.error(this + ": exception occurred while cleaning up structure " + id, e);
          }
        }
        return success;
      }
    });
  }

  private void deleteItems(ForestSource forestSource, LongSet toDelete) throws StructureException {
    if (toDelete == null) return;
    forestSource.apply(new ForestAction.Remove(toDelete.toArray()), ActionParameters.IGNORE_REMOVED_ROW_MISSING_MAP);
  }

  private void replaceItems(ForestSource forestSource, LongSet toReplace) throws StructureException {
    if (toReplace == null) return;
    for (LongIterator it : toReplace) {
      replaceWithFolder(forestSource, it.value());
    }
  }

  /**
   * Re-reads the latest forest because earlier replacements may have changed it. If the row is
   * gone, nothing happens. A folder is added under the row's parent, using the row as the position
   * anchor. The folder's temporary row id is then mapped to its stored id. The row's children are
   * moved into the folder, and finally the row is removed. If no stored id comes back, the row is
   * left untouched.
   */
  private void replaceWithFolder(ForestSource forestSource, long rowId) throws StructureException {
    final Forest forest = forestSource.getLatest().getForest();
    int index = forest.indexOf(rowId);
    if (index < 0) return;
    int parentIndex = forest.getParentIndex(index);
    long parent = parentIndex >= 0 ? forest.getRow(parentIndex) : 0;
    final ForestAction.Add add = new ForestAction.Add(CoreIdentities.i18nFolder("s.ext.it.folder.missing"), parent, rowId, 0);
    long tempRowId = add.getFragment().getForest().getRow(0);
    ActionResult result = forestSource.apply(add, IGNORE_SIZE_LIMIT);
    LongLongMap rowIdReplacements = result.getRowIdReplacements();
    long persistedFolderRow = rowIdReplacements == null ? 0 : rowIdReplacements.get(tempRowId);
    if (persistedFolderRow == 0) {
      logger.error("Cannot replace item to folder for " + rowId + ": cannot get replaced row id");
      return;
    }
    // The child list comes from the snapshot taken before the add, where index still points at the
    // row being replaced.
    forestSource.apply(new ForestAction.Move(forest.getChildrenAtIndex(index), persistedFolderRow, 0, 0));
    forestSource.apply(new ForestAction.Remove(new LongList.Single(rowId)), ActionParameters.IGNORE_REMOVED_ROW_MISSING_MAP);
  }

  private void findDeadRows(@Nullable Forest forest, @NotNull WritableLongSet toDelete, @NotNull WritableLongSet toReplace) throws StructureException {
    if (forest == null) return;
    // Folds from the leaves upward. Each row returns its own id only if it is dead or missing and
    // so is its whole subtree; otherwise it returns null. combine drops nulls, so carry holds just
    // the dead children's ids.
    LongSet topLevelDead = forest.foldUpwards(new ForestParentChildrenClosure<Long, WritableLongSet>() {
      @Nullable
      @Override
      public WritableLongSet combine(@NotNull ForestIterationControl fold, Long value, @Nullable WritableLongSet carry) {
        if (value == null)
          return carry;
        WritableLongSet result = carry != null ? carry : new LongOpenHashSet();
        result.add(value);
        return result;
      }

      @Nullable
      @Override
      public Long visitRow(@NotNull ForestIterationControl fold, long rowId, @NotNull LongList children, @Nullable WritableLongSet carry) {
        boolean isMissing = myMissingRows.contains(rowId);
        ItemIdentity itemId = null;
        boolean isDead = false;
        if (!isMissing) {
          itemId = myRowManager.getRow(rowId).getItemId();
          isDead = myDeadItems.contains(itemId);
        }

        // A healthy row is kept, and any fully dead child subtrees under it are marked for
        // deletion by their top rows.
        if (!isDead && !isMissing) {
          // optimistic strategy, return null for healthy rows
          if (carry != null)
            toDelete.addAll(carry);
          return null;
        } else if (!children.isEmpty() && (carry == null || carry.size() != children.size())) {
          if (carry != null)
            toDelete.addAll(carry);
          if (isMissing || CoreIdentities.isLoopMarker(itemId)) {
            toReplace.add(rowId);
          }
          return null;
        } else {
          // The row is a dead leaf, or all of its children are dead. Only this top id is passed
          // up, so the subtree is deleted through its topmost row.
          return rowId;
        }
      }
    });
    // Dead subtrees at the top level have no parent to collect them, so they come back as the
    // fold's result.
    if (topLevelDead != null)
      toDelete.addAll(topLevelDead);
  }

  @NotNull
  private LongArray checkStructures() {
    myDeadItems.clear();
    myMissingRows.clear();

    LongArray structuresToModify = new LongArray();
    // A structure whose forest cannot be read is logged and skipped. The remaining structures are
    // still checked.
    Iterable<Structure> structures = myStructureManager.getAllStructures(null, true);
    for (Structure s : structures) {
      try {
        long id = s.getId();
        ForestSource forestSource = myStructureManager.getForestSourceNoAccessCheck(id);
        final Forest forest = forestSource.getLatest().getForest();
        if (forest == null)
          continue;
        final Pair<ItemIdentitySet, LongSet> deadAndMissing = myDeadItemSeeker.findDeadAndMissing(forest);

        final ItemIdentitySet deadItems = deadAndMissing.left();
        myDeadItems.addAll(deadItems);
        final LongSet missingRows = deadAndMissing.right();
        myMissingRows.addAll(missingRows);

        final int deadItemsSize = deadItems.size();
        final int missingRowsSize = missingRows.size();
        
        // A structure is listed for change if it has even one dead item or one missing row.
        if (deadItemsSize > 0 || missingRowsSize > 0) {
          structuresToModify.add(id);
        }

        // some more logging
        if (logger.isDebugEnabled()) {
          if (deadItemsSize > 0)
            logger.debug("Structure {} contains {} dead items: {}", id, deadItemsSize, deadItems);
          if (missingRowsSize > 0)
            logger.debug("Structure {} contains {} missing rows: {}", id, missingRowsSize, missingRows.toNativeArray(new long[missingRowsSize]));
        }
      } catch (StructureException e) {
        logger.warn("cannot check forest of structure " + s);
      }
    }
    return structuresToModify;
  }
  
  public static class DeadItemSeeker {
    private final ExtensionService myExtensionService;
    private final RowManager myRowManager;

    public DeadItemSeeker(ExtensionService extensionService, RowManager rowManager) {
      myExtensionService = extensionService;
      myRowManager = rowManager;
    }

    @NotNull
    public Pair<ItemIdentitySet, LongSet> findDeadAndMissing(@NotNull Forest forest) {
      LongOpenHashSet missingRows = new LongOpenHashSet();
      ItemIdentitySet items = new ItemIdentitySet();
      // The row manager reports rows it cannot resolve into missingRows. Every resolved row
      // contributes its item identity.
      myRowManager.scanAllRows(forest.getRows(), missingRows, row -> items.add(row.getItemId()));
      ItemIdentitySet deadItems = findDead(items);
      return Pair.pair(deadItems, missingRows);
    }

    @NotNull
    public ItemIdentitySet findDead(@NotNull ItemIdentitySet items) {
      ItemIdentitySet filtered = new ItemIdentitySet();
      ExtensionService.StructureItemTypes availableTypes = myExtensionService.getStructureItemTypes();
      // Checks items one type at a time. Unknown types are skipped with a warning, and types that
      // cannot check for dead items add nothing. An exception or LinkageError in one type is
      // logged and the other types are still checked.
      for (String typeId : items.getItemTypes()) {
        StructureItemType<?> itemType = availableTypes.getItemType(typeId);
        if (itemType == null) {
          logger.warn("item type " + typeId + " is not available");
          continue;
        }
        try {
          if (itemType instanceof DeadItemsCheckingItemType) {
            ((DeadItemsCheckingItemType) itemType).filterDead(items.copyAllOfType(typeId), filtered);
          }
        } catch (Exception | LinkageError e) {
          logger.error("problem verifying if items of type " + typeId + " are dead", e);
        }
      }
      return filtered;
    }
  }
}
