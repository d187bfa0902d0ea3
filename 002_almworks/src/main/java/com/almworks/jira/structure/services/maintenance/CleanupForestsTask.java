/*
 * Finds rows in every structure whose items are reported dead by their item type, or whose rows
 * are reported missing by the row manager, and edits each affected forest. Under
 * StructureAuth.sudo, run first calls checkStructures, which fills the shared sets myDeadItems and
 * myMissingRows across all structures and returns the ids of the structures that hold any. For
 * each such structure, findDeadRows then splits the rows into fully dead subtrees to delete and
 * missing rows with live descendants to replace with a placeholder folder. Replacements are
 * applied before deletions. Both sets are cleared at the start of each checkStructures call.
 */
package com.almworks.jira.structure.services.maintenance;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestIterationControl;
import com.almworks.jira.structure.api2g.forest.ForestParentChildrenClosure;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemIdentitySet;
import com.almworks.jira.structure.api2g.item.StructureItemType;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.services.ManagerBackedItemForest;
import com.almworks.jira.structure.services.UpdateResultImpl;
import com.almworks.jira.structure.services.item.DeadItemsCheckingItemType;
import com.almworks.jira.structure.services2g.StructureManagerInternals;
import com.almworks.jira.structure.util.CallableE;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.UpdateSanityCheck;
import com.atlassian.fugue.Pair;
import com.atlassian.jira.exception.DataAccessException;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CleanupForestsTask implements StructureMaintenanceTask {
  static final String KEY = "cleanupForests";
  private final StructureManagerInternals myStructureManager;
  private final DeadItemSeeker myDeadItemSeeker;
  private final RowManager myRowManager;
  /**
   * Filled across all structures, so findDeadRows matches dead items and missing rows globally,
   * not per structure.
   */
  private final ItemIdentitySet myDeadItems = new ItemIdentitySet();
  private final LongOpenHashSet myMissingRows = new LongOpenHashSet();


  public CleanupForestsTask(StructureManagerInternals structureManager, DeadItemSeeker deadItemSeeker, RowManager rowManager) {
    myStructureManager = structureManager;
    myDeadItemSeeker = deadItemSeeker;
    myRowManager = rowManager;
  }

  /**
   * Builds the default DeadItemSeeker with the same row manager this task uses.
   */
  public CleanupForestsTask(StructureManagerInternals structureManager, RowManager rowManager,
    ExtensionService extensionService) {
    this(structureManager, new DeadItemSeeker(extensionService, rowManager), rowManager);
  }

  @Override
  public String toString() {
    return KEY;
  }

  @Override
  public boolean run() throws Exception {
    return StructureAuth.sudo(new CallableE<Boolean, RuntimeException>() {
      @Override
      public Boolean call() throws RuntimeException {
        LongArray structuresToModify;
        try {
          // A DataAccessException aborts the whole run with false; a StructureException for a
          // single structure is caught inside checkStructures instead.
          structuresToModify = checkStructures();
        }catch (DataAccessException e) {
          logger.warn(this + ": problem checking issues", e);
          return false;
        }
        if (structuresToModify.isEmpty()) {
          logger.info(this + ": no deleted issues found");
          return true;
        }
        boolean success = true;
        for (LongIterator li: structuresToModify) {
          long id = li.value();
          try {
            UpdatableForestSource forestSource = myStructureManager.getForestSourceNoAccessCheck(id);
            LongOpenHashSet toDelete = new LongOpenHashSet();
            LongOpenHashSet toReplace = new LongOpenHashSet();
            // The forest is read once here to classify rows; replaceWithFolder reads the latest
            // forest again for each row, because every replacement changes it.
            findDeadRows(forestSource.getLatest().getForest(), toDelete, toReplace);
            // Both sets hold row ids from the forest read above. A replacement only moves children
            // and removes the replaced row, so rows queued for deletion keep their ids and can
            // still be removed afterwards.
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

  private void deleteItems(UpdatableForestSource forestSource, LongSet toDelete) throws StructureException {
    if (toDelete == null) {
      return;
    }
    // All dead rows go in one Remove update, and the sanity-check option keeps rows that are
    // already gone from failing the update.
    forestSource.apply(new UpdatableForestSource.Update.Remove(new LongArray(toDelete.iterator())), UpdateSanityCheck.IGNORE_REMOVED_ROW_MISSING);
  }

  private void replaceItems(UpdatableForestSource forestSource, LongSet toReplace) throws StructureException {
    if (toReplace == null) {
      return;
    }

    for (LongIterator it : toReplace.iterator()) {
      replaceWithFolder(forestSource, it.value());
    }
  }

  /**
   * Inserts a new placeholder folder under rowId's parent, positioned relative to rowId, moves
   * rowId's direct children into it, and then removes rowId. If the Add does not succeed or yields
   * no persisted id, it logs an error and leaves the forest untouched.
   */
  private void replaceWithFolder(UpdatableForestSource forestSource, long rowId) throws StructureException {
    Forest forest = forestSource.getLatest().getForest();
    int index = forest.indexOf(rowId);

    // Parent 0 stands for the top level. A row at index 0 is always top level, so only a positive
    // index is looked up.
    long parent = index > 0 && forest.getParentIndex(index) >= 0 ? forest.getRow(forest.getParentIndex(index)) : 0;

    long folderRow = createMissingFolder();
    // The fragment holds the newly created row id; the Success result maps it to the row id
    // actually stored in the forest.
    ItemForest fragment = new ManagerBackedItemForest(new ArrayForest(folderRow), myRowManager);
    UpdatableForestSource.UpdateResult result = forestSource.apply(
      new UpdatableForestSource.Update.Add(fragment, parent, rowId, 0), Collections.emptyMap());
    if (!(result instanceof UpdateResultImpl.Success)) {
      logger.error("Cannot replace item to folder for " + rowId + ": unexpected update result");
      return;
    }
    UpdateResultImpl.Success updateResult = (UpdateResultImpl.Success)result;
    long persistedFolderRow = updateResult.getRowIdReplacements().get(folderRow);
    // A zero id is taken to mean that no mapping for the new folder row was found.
    if (persistedFolderRow == 0) {
      logger.error("Cannot replace item to folder for " + rowId + ": cannot get replaced row id");
      return;
    }

    // The children come from the forest read before the Add, so they are rowId's direct children
    // as they were before the folder was inserted.
    forestSource.apply(new UpdatableForestSource.Update.Move(forest.getChildrenAtIndex(index), persistedFolderRow, 0, 0));
    forestSource.apply(new UpdatableForestSource.Update.Remove(new LongList.Single(rowId)), UpdateSanityCheck.IGNORE_REMOVED_ROW_MISSING);
  }

  private long createMissingFolder() {
    return myRowManager.createRow(ItemIdentity.stringId("com.almworks.jira.structure:type-folder", "s.ext.it.folder.missing"), 0);
  }

  /**
   * Folds the forest bottom up. For each row, visitRow returns the row's own id when the row and
   * its whole subtree are dead, and null otherwise; combine gathers the non-null child ids into a
   * set. Example: dead P with dead leaf A and live B. A returns A, and B returns null, so P gets
   * carry {A}, whose size 1 differs from 2 children. A goes to toDelete and P returns null; if P
   * were missing it would be replaced. If B were dead too, the carry would be {A,B}, P would
   * return itself, and A and B would be dropped.
   */
  private void findDeadRows(@Nullable Forest forest, final @NotNull WritableLongSet toDelete,
    final @NotNull WritableLongSet toReplace) throws StructureException
  {
    if (forest == null)
      return;
    LongSet topLevelDead = forest.foldUpwards(new ForestParentChildrenClosure<Long, WritableLongSet>() {
      @Override
      @Nullable
      public WritableLongSet combine(@NotNull ForestIterationControl fold, Long value, @Nullable WritableLongSet carry) {
        if (value == null)
          return carry;
        WritableLongSet result = getOrCreateList(carry);
        result.add(value);
        return result;
      }

      @Override
      @Nullable
      public Long visitRow(@NotNull ForestIterationControl fold, long row, @NotNull LongList children, @Nullable WritableLongSet carry)
      {
        boolean isMissing = myMissingRows.contains(row);
        // Missing rows are checked first, so getRow is only called for rows that the scan found.
        boolean isDead = !isMissing && myDeadItems.contains(myRowManager.getRow(row).getItemId());
        // A live row ends its branch: any fully dead child subtrees it carries are queued for
        // deletion.
        if (!isDead && !isMissing) {
          if (carry != null) {
            toDelete.addAll(carry);
          }
          return null;
        }
        // Each child adds at most one id to the carry, so a carry size equal to the child count
        // means every child subtree is fully dead. A dead leaf has no children and falls through
        // to return itself.
        if (!children.isEmpty() && (carry == null || carry.size() != children.size())) {
          // not all of the children are dead
          if (carry != null) {
            toDelete.addAll(carry);
          }
          if (isMissing) {
            toReplace.add(row);
          }
          // else we handle children deletion at lower levels
          return null;
        }
        // if only dead children carried, forget them and return this node as dead
        return row;
      }
    });
    // Whatever is left at the root is a set of fully dead top-level subtrees, queued by their top
    // row only.
    if (topLevelDead != null) {
      toDelete.addAll(topLevelDead);
    }
  }

  @NotNull
  private static WritableLongSet getOrCreateList(WritableLongSet carry) {
    // The set is created lazily, so a row with no fully dead children gets a null carry.
    return carry != null ? carry : new LongOpenHashSet();
  }

  @NotNull
  private LongArray checkStructures() {
    myDeadItems.clear();
    myMissingRows.clear();
    LongArray structuresToModify = new LongArray();

    for (Structure s: myStructureManager.getAllStructures(null, true)) {
      try {
        long id = s.getId();
        Forest forest = myStructureManager.getForestSourceNoAccessCheck(id).getLatest().getForest();
        if (forest == null) {
          continue;
        }
        Pair<ItemIdentitySet, LongSet> deadAndMissing = myDeadItemSeeker.findDeadAndMissing(forest);
        ItemIdentitySet deadItems = deadAndMissing.left();
        myDeadItems.addAll(deadItems);
        LongSet missingRows = deadAndMissing.right();
        myMissingRows.addAll(missingRows);
        int deadItemsSize = deadItems.size();
        int missingRowsSize = missingRows.size();
        // A structure is listed if it holds at least one dead item or one missing row.
        if (deadItemsSize > 0 || missingRowsSize > 0) {
          structuresToModify.add(id);
        }
        if (logger.isDebugEnabled()) {
          if (deadItemsSize > 0) {
            logger.debug("Structure {} contains {} dead items: {}", id, deadItemsSize, deadItems);
          }
          if (missingRowsSize > 0) {
            logger.debug("Structure {} contains {} missing rows: {}", id, missingRowsSize, missingRows.toNativeArray(new long[missingRowsSize]));
          }
        }
      } catch (StructureException e) {
        logger.warn("cannot check forest of structure " + s);
      }
    }

    return structuresToModify;
  }

  /**
   * Scans a forest's rows to collect their items and the missing row ids, then asks each item type
   * that implements DeadItemsCheckingItemType to filter out its dead items.
   */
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
      final ItemIdentitySet items = new ItemIdentitySet();
      // Row ids the scan reports go into missingRows, and the callback records the item of each
      // row it visits.
      myRowManager.scanRows(forest.getRows().iterator(), false, missingRows, new La<StructureRow, Boolean>() {
        @Override
        public Boolean la(StructureRow row) {
          items.add(row.getItemId());
          return true;
        }
      });
      ItemIdentitySet deadItems = findDead(items);
      return Pair.pair(deadItems, missingRows);
    }

    @NotNull
    public ItemIdentitySet findDead(@NotNull ItemIdentitySet items) {
      ItemIdentitySet filtered = new ItemIdentitySet();
      ExtensionService.StructureItemTypes availableTypes = myExtensionService.getStructureItemTypes();
      // Item types that are not registered are skipped with a warning, and types that do not
      // implement the checking interface add nothing, so their items are never reported dead.
      for (String typeId : items.getItemTypes()) {
        StructureItemType itemType = availableTypes.getItemType(typeId);
        if (itemType == null) {
          logger.warn("item type " + typeId + " is not available");
          continue;
        }
        try {
          if (itemType instanceof DeadItemsCheckingItemType) {
            ((DeadItemsCheckingItemType)itemType).filterDead(items.copyAllOfType(typeId), filtered);
          }
        } catch (Exception | LinkageError e) {
          logger.error("problem verifying if items of type " + typeId + " are dead", e);
        }
      }
      return filtered;
    }
  }
}
