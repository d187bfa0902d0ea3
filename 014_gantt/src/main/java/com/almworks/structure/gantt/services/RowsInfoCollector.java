/*
 * Works out which Gantt rows must be refreshed after an update, either as every current row id or
 * as partial sets of added, changed, removed and moved rows plus "changed items" rows.
 * collectRowsInfo clears the stored reason and returns full info when any of the three updates is
 * full, or when configuration, sprints (with agile enabled) or features changed. Otherwise it
 * walks the forest diff, the previous forest and the current forest to fill the partial sets, and
 * returns null when nothing changed. The reason for a full result sits in a field, so
 * getFullReason must be read after collectRowsInfo and before the next call.
 */
package com.almworks.structure.gantt.services;

import com.almworks.integers.LongChainHashSet;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongListConcatenation;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.structure.gantt.FullRowsInfoReason;
import com.almworks.structure.gantt.GanttIdFactory;
import com.almworks.structure.gantt.RowsInfo;
import com.almworks.structure.gantt.forest.GanttAttributeUpdate;
import com.almworks.structure.gantt.forest.GanttForest;
import com.almworks.structure.gantt.forest.GanttForestProvider;
import com.almworks.structure.gantt.forest.GanttForestUpdate;
import com.almworks.structure.gantt.forest.GanttItemUpdate;
import com.almworks.structure.gantt.gantt.GanttType;
import com.almworks.structure.gantt.gantt.IGantt;
import com.almworks.structure.gantt.settings.GanttFeatureWatcher;
import com.almworks.structure.gantt.util.GanttAttributeUtils;
import com.almworks.structure.gantt.util.GanttItemUpdateChecker;
import com.atlassian.annotations.PublicApi;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@PublicApi
public class RowsInfoCollector {
  private final GanttFeatureWatcher myFeatureWatcher;
  private final GanttIdFactory myIdFactory;
  private final GanttItemUpdateChecker myUpdateChecker;
  private final ConfigHelper myConfigHelper;
  /**
   * Set only on paths that return full info and reset to null at each collectRowsInfo start, so it
   * is null after a partial or null result; it can also stay null after a full result when
   * getReason matches none of its cases.
   */
  private FullRowsInfoReason myFullReason;

  public RowsInfoCollector(GanttForestProvider forestProvider, GanttFeatureWatcher featureWatcher,
                           GanttIdFactory idFactory, ConfigHelper configHelper)
  {
    myFeatureWatcher = featureWatcher;
    myIdFactory = idFactory;
    myConfigHelper = configHelper;
    // The forest provider is used only to build this checker, which reads forest changes in
    // collectRows.
    myUpdateChecker = new GanttItemUpdateChecker(forestProvider, idFactory);
  }

  @Nullable
  public RowsInfo collectRowsInfo(@NotNull GanttForestUpdate forestUpdate,
                                  @NotNull GanttItemUpdate itemUpdate,
                                  @NotNull GanttAttributeUpdate attributeUpdate,
                                  /* Items whose changes mark the rows they are in as changed */
                                  @NotNull Set<ItemIdentity> itemIdentities,
                                  /* Map of scheduling items and rows they occupy*/
                                  @NotNull Map<ItemIdentity, ? extends LongList> resourceOccupation,
                                  @NotNull IGantt gantt)
  {
    resetState();
    GanttForest forest = forestUpdate.getForest();

    // if this is a full update of items, forest or attributes - return full info
    if (itemUpdate instanceof GanttItemUpdate.Full
        || forestUpdate instanceof GanttForestUpdate.Full
        || attributeUpdate instanceof GanttAttributeUpdate.Full)
    {
      // When several updates are full at once, the if-chain in getReasonFromUpdates picks the item
      // update first, then forest, then attributes.
      myFullReason = getReasonFromUpdates(itemUpdate, forestUpdate, attributeUpdate);
      return RowsInfo.full(forest.getRowIds());
    }

    // incremental updates
    GanttForestUpdate.Incremental incrementalForestUpdate = (GanttForestUpdate.Incremental) forestUpdate;
    // Past the full check every update is cast to Incremental; any other subtype would throw
    // ClassCastException here.
    GanttItemUpdate.Incremental incrementalItemUpdate = (GanttItemUpdate.Incremental) itemUpdate;
    GanttAttributeUpdate.Incremental incrementalAttributeUpdate = (GanttAttributeUpdate.Incremental) attributeUpdate;

    GanttForest previousForest = incrementalForestUpdate.getPrevious();
    List<ForestChange> forestDiff = incrementalForestUpdate.getChanges();

    // Attribute changes also stop this early exit, so a call with only attribute changes still
    // reports its rows.
    if (incrementalItemUpdate.getAffectedItems().isEmpty() && forestDiff.isEmpty()
        && incrementalAttributeUpdate.getAffectedRows().isEmpty())
      return null; // nothing changed, nothing to update

    // tree changes
    WritableLongSet changedRowIds = new LongChainHashSet(); // will be explicitly updated
    WritableLongSet addedRowIds = new LongChainHashSet();
    WritableLongSet removedRowIds = new LongChainHashSet();
    WritableLongSet changedItems = new LongChainHashSet();
    WritableLongSet movedRows = new LongOpenHashSet();

    Set<ItemIdentity> affectedItems = incrementalItemUpdate.getAffectedItems();

    // Configuration is checked before sprints and features, so its reason wins when several apply.
    if (GanttAttributeUtils.isConfigurationChanged(gantt, myIdFactory, affectedItems)) {
      myFullReason = getReason(gantt, affectedItems);
      return RowsInfo.full(forest.getRowIds());
    } else if (myConfigHelper.hasAgileEnabled(gantt.getMainGanttId()))
    {
      if (hasChangedSprints(affectedItems))
      {
        myFullReason = getReasonFromSprints(affectedItems);
        return RowsInfo.full(forest.getRowIds());
      }
    }

    // Rows from attribute changes go only into changedItems, not changedRowIds.
    changedItems.addAll(incrementalAttributeUpdate.getAffectedRows());

    if (myFeatureWatcher.hasChangedFeatures()) {
      myFullReason = FullRowsInfoReason.FeaturesChanged.INSTANCE;
      return RowsInfo.full(forest.getRowIds());
    }

    // The checker spreads each forest change over the five sets passed to it.
    forestDiff.forEach(u -> myUpdateChecker.collectRows(u, changedRowIds, addedRowIds, movedRows, removedRowIds, changedItems));

    // keep only removed rows that existed in the previous tree
    removedRowIds.retain(previousForest.getRowIds());
    // A moved row takes its whole subtree with it: for a moved row 5 with children 6 and 7,
    // movedIds and changedRowIds both get 5, 6 and 7, and skipSubtree stops the scan from visiting
    // 6 and 7 again.
    WritableLongSet movedIds = new LongChainHashSet();
    previousForest.scanDownwards((control, row) -> {
      if (movedRows.contains(row)) {
        LongList subtreeRows = control.getSubtreeRows();
        movedIds.addAll(subtreeRows);
        changedRowIds.addAll(subtreeRows);
        control.skipSubtree();
      }
    });

    // all removed rows
    previousForest.scanDownwards((control, row) -> {
      // A parent of 0 means a top-level row, so no parent is marked; otherwise the parent of a
      // moved or removed row counts as changed because its children list differs.
      long parent = control.getParent();
      // add parent row to changedRows
      if (parent != 0L && (movedIds.contains(row) || removedRowIds.contains(row))) {
        changedRowIds.add(parent);
        changedItems.add(parent);
      }
      // Descendants of a removed row are removed too, except those already in movedIds, which live
      // on elsewhere in the tree.
      if (removedRowIds.contains(row)) {
        LongList subTreeRows = control.getSubtreeRows();
        for (LongIterator subtreeRow : subTreeRows.iterator()) {
          long rowId = subtreeRow.value();
          if (!movedIds.contains(rowId)) removedRowIds.add(rowId);
        }
      }
    });

    // all changed rows
    affectedItems.stream()
      .filter(itemIdentities::contains)
      .forEach(itemId -> {
        // Only affected items that are also in itemIdentities count; each of their current rows is
        // marked changed unless it is new, removed or absent from the current forest.
        for (LongIterator it : forest.findRows(itemId).iterator()) {
          long rowId = it.value();
          if (!addedRowIds.contains(rowId) && !removedRowIds.contains(rowId) && forest.containsRow(rowId)) {
            changedRowIds.add(rowId);
            changedItems.add(rowId);
          }
        }
      });

    // A parent joins changedItems when any child is in changedItems or was removed; returning true
    // keeps the visit going over all parents.
    forest.visitParentChildrenUpwards((parent, children) -> {
      if (changedItems.containsAny(children) || removedRowIds.containsAny(children)) {
        changedItems.add(parent);
      }
      return true;
    });

    // Rows occupied by each affected resource item are joined into one unmodifiable concatenated
    // list and then filtered exactly like the item rows above.
    LongList affectedByResourceChange = LongList.EMPTY;

    for (ItemIdentity resourceItemId : resourceOccupation.keySet()) {
      if (affectedItems.contains(resourceItemId))
        affectedByResourceChange = LongListConcatenation.concatUnmodifiable(affectedByResourceChange, resourceOccupation.get(resourceItemId));
    }

    for (LongIterator row : affectedByResourceChange.iterator()) {
      long rowId = row.value();
      if (!addedRowIds.contains(rowId) && !removedRowIds.contains(rowId) && forest.containsRow(rowId)) {
        changedRowIds.add(rowId);
        changedItems.add(rowId);
      }
    }

    // movedIds is not checked here because every moved row was also put into changedRowIds.
    if (changedRowIds.isEmpty() && addedRowIds.isEmpty() && removedRowIds.isEmpty() && changedItems.isEmpty())
    {
      return null; // nothing to update
    }
    return RowsInfo.partial(LongOpenHashSet.createFrom(forest.getRowIds()),
      addedRowIds, changedRowIds, removedRowIds, movedIds, changedItems);
  }

  private void resetState() {
    myFullReason = null;
  }

  /**
   * Wraps the first affected item of the sprint item type in SprintChanged; it is called only
   * after hasChangedSprints is true, so there it never yields null.
   */
  @Nullable
  private FullRowsInfoReason getReasonFromSprints(@NotNull Set<ItemIdentity> affectedItems) {
    return affectedItems.stream()
      .filter(i -> myIdFactory.getSprintItemType().equals(i.getItemType()))
      .findFirst()
      .map(FullRowsInfoReason.SprintChanged::new)
      .orElse(null);
  }

  /**
   * Checks the gantt's config item, then the gantt itself, then, for a sandbox only, its main
   * gantt; returns null when none of them is among the affected items.
   */
  @Nullable
  private FullRowsInfoReason getReason(@NotNull IGantt gantt, @NotNull Set<ItemIdentity> affectedItems) {
    if (affectedItems.contains(myIdFactory.config(gantt.getConfigId()))) {
      return FullRowsInfoReason.ConfigChanged.INSTANCE;
    } else if (affectedItems.contains(myIdFactory.gantt(gantt.getId()))) {
      return FullRowsInfoReason.GanttChanged.INSTANCE;
    } else if (gantt.getType() == GanttType.SANDBOX && affectedItems.contains(myIdFactory.gantt(gantt.getMainGanttId()))) {
      return FullRowsInfoReason.MainGanttChanged.INSTANCE;
    }
    return null;
  }

  @Nullable
  private FullRowsInfoReason getReasonFromUpdates(GanttItemUpdate itemUpdate, GanttForestUpdate forestUpdate,
    GanttAttributeUpdate attributeUpdate)
  {
    if (itemUpdate instanceof GanttItemUpdate.Full) {
      return FullRowsInfoReason.FullItemUpdate.INSTANCE;
    } else if (forestUpdate instanceof GanttForestUpdate.Full) {
      return FullRowsInfoReason.FullForestUpdate.INSTANCE;
    } else if (attributeUpdate instanceof GanttAttributeUpdate.Full) {
      return FullRowsInfoReason.FullAttributesUpdate.INSTANCE;
    }
    return null;
  }

  @Nullable
  public FullRowsInfoReason getFullReason() {
    return myFullReason;
  }

  /**
   * True when any affected item has the sprint item type.
   */
  private boolean hasChangedSprints(@NotNull Set<ItemIdentity> affectedItems) {
    return affectedItems.stream()
      .anyMatch(i -> myIdFactory.getSprintItemType().equals(i.getItemType()));
  }
}
