/*
 * Decides whether a forest spec gets a manual adjuster, based on the global dark-feature flag, the
 * structure's own property, a plain structure spec and a valid fake creator row. It also passes
 * reads, writes and deletes on to the store. After each write, delete or per-structure toggle, it
 * records a change on the structure's adjustments item identity, so trackers and adjusters
 * watching that item see it. Once started, it reports counts of adjusted structures, moves and
 * adds as statistics.
 */
package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.statistics.StatisticSource;
import com.almworks.jira.structure.row.RowManagerInternals;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.function.ObjLongConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ManualAdjustmentService extends LifecycleAwareComponent implements StatisticSource {
  /**
   * Item type of the manual adjustments of a structure.
   */
  public static final String ADJUSTMENTS_TYPE = "com.almworks.jira.structure:type-gfs-manual-adjustments";

  /**
   * GLOBALLY_ENABLED is a dark-feature key, STRUCTURE_ENABLED is a per-structure property, and
   * NEW_STRUCTURE_ENABLED is a global property.
   */
  public static final String GLOBALLY_ENABLED = "structure.gfs.manualAdjustments.enable";
  public static final String STRUCTURE_ENABLED = "manualAdjustments.enable";
  public static final String NEW_STRUCTURE_ENABLED = "manualAdjustments.enableForNewStructure";

  public static final String MANUALLY_ADJUSTED_STRUCTURES_COUNT = "manuallyAdjustedStructuresCount";
  public static final String MANUAL_ADJUSTMENTS_COUNT = "manualAdjustmentsCount";
  public static final String MANUAL_ADJUSTMENTS_MOVES_COUNT = "manualAdjustmentsMovesCount";
  public static final String MANUAL_ADJUSTMENTS_ADDS_COUNT = "manualAdjustmentsAddsCount";

  private final ManualAdjustmentStore myStore;
  private final RowManagerInternals myRowManager;
  private final ItemTracker myItemTracker;
  private final StructurePropertyService myStructurePropertyService;
  private final StructureStatisticsManager myStatisticsManager;
  private final PropertyService myPropertyService;

  /**
   * The dark feature is read once, on first use, and defaults to true; later changes to it are not
   * seen by this instance.
   */
  private final StrongLazyReference<Boolean> myEnabled;
  /**
   * Holds one transient row per structure, created on the first request and never expired.
   */
  private final Cache<Long /* structureId */, Long /* fake creatorId */> myFakeCreatorCache;

  public ManualAdjustmentService(ManualAdjustmentStore store, RowManagerInternals rowManager, ItemTracker itemTracker,
    StructurePropertyService structurePropertyService, StructureStatisticsManager statisticsManager, SyncToolsFactory syncToolsFactory,
    PropertyService propertyService)
  {
    myStore = store;
    myRowManager = rowManager;
    myItemTracker = itemTracker;
    myStructurePropertyService = structurePropertyService;
    myStatisticsManager = statisticsManager;
    myEnabled = StrongLazyReference.create(() -> DarkFeatures.getBoolean(GLOBALLY_ENABLED, true));
    myFakeCreatorCache = syncToolsFactory.getNonExpiringLocalCache("manualAdjustments.fakeCreator",
      structureId -> newFakeCreatorId(structureId));
    myPropertyService = propertyService;
  }

  public long getStructureId(@NotNull ForestSpec spec) {
    Long structureId = spec.getStructureId();
    // Only a spec equal to the plain unsecured spec of its structure yields the structure id; any
    // other spec yields 0, and createAdjuster then returns null.
    if (structureId != null && ForestSpec.unsecuredStructure(structureId).equals(spec))
      return structureId;
    return 0;
  }

  @Nullable
  public ManualAdjuster createAdjuster(@NotNull ForestSpec spec) {
    if (!isEnabled())
      return null;
    long structureId = getStructureId(spec);
    if (structureId <= 0 || !isEnabledForStructure(structureId))
      return null;
    long fakeCreatorId = getFakeCreatorId(structureId);
    // A failed cache load maps to 0, so a row that cannot be created means no adjuster rather than
    // an exception.
    if (fakeCreatorId <= 0)
      return null;

    ManualAdjuster adjuster = new ManualAdjuster(this, structureId);
    // The fake row id becomes the adjuster's row id, which ManualAdjuster passes on when it asks
    // for action options and handles domain actions.
    adjuster.setRowId(fakeCreatorId);
    return adjuster;
  }

  public boolean isEnabled() {
    return myEnabled.get();
  }

  public boolean isEnabledForStructure(long structureId) {
    return isEnabledForStructure(myStructurePropertyService, structureId);
  }

  public static boolean isEnabledForStructure(StructurePropertyService propertyService, long structureId) {
    // parseBoolean(null) is false, so a structure without the property counts as disabled; only a
    // case-insensitive "true" enables it.
    return Boolean.parseBoolean(propertyService.getString(structureId, STRUCTURE_ENABLED, null));
  }

  public void setEnabledForStructure(long structureId, boolean enabled) {
    myStructurePropertyService.setValue(structureId, STRUCTURE_ENABLED, String.valueOf(enabled));
    recordChange(structureId);
  }

  private long getFakeCreatorId(long structureId) {
    try {
      return myFakeCreatorCache.get(structureId);
    } catch (Cache.LoadException e) {
      return 0;
    }
  }

  @NotNull
  private Long newFakeCreatorId(long structureId) {
    // Creates a transient row for the structure's adjustments item, with 0 for the remaining
    // arguments, and its row id serves as the fake creator.
    return myRowManager.createTransientRow(adjustments(structureId), 0, 0, 0);
  }

  @Nullable
  public ManualAdjustments getAdjustments(long structureId) {
    return myStore.getAdjustments(structureId);
  }

  public void applyChanges(long structureId, @NotNull List<AdjustmentChange> changes) {
    if (!changes.isEmpty()) {
      try {
        // An empty list writes and records nothing; otherwise the change is recorded in finally,
        // so it is recorded even when the store throws.
        myStore.applyChanges(structureId, changes);
      } finally {
        recordChange(structureId);
      }
    }
  }

  public void deleteAdjustments(long structureId) {
    try {
      myStore.deleteAdjustments(structureId);
    } finally {
      recordChange(structureId);
    }
  }

  private void recordChange(long structureId) {
    // Structure id 0, the value getStructureId returns for specs it does not accept, is never
    // recorded.
    if (structureId != 0)
      myItemTracker.recordChange(adjustments(structureId));
  }

  @NotNull
  static ItemIdentity adjustments(long structureId) {
    return ItemIdentity.longId(ADJUSTMENTS_TYPE, structureId);
  }

  @Override
  protected void startComponent() throws Exception {
    myStatisticsManager.addStatisticSource(this);
  }

  @Override
  public Map<String, Double> getStatistics() {
    AdjustmentsCounters ac = new AdjustmentsCounters();
    // Each consumer call counts as one structure, and the total is moves plus adds, so other kinds
    // of adjustment appear in no counter.
    myStore.forEach(ac);
    return ImmutableMap.of(
        MANUALLY_ADJUSTED_STRUCTURES_COUNT, (double) ac.structuresCount,
        MANUAL_ADJUSTMENTS_COUNT, (double) (ac.movesCount + ac.addsCount),
        MANUAL_ADJUSTMENTS_MOVES_COUNT, (double) ac.movesCount,
        MANUAL_ADJUSTMENTS_ADDS_COUNT, (double) ac.addsCount
    );
  }

  public boolean isEnabledForNewStructure() {
    // Defaults to false when the property is unset.
    return myPropertyService.getBoolean(NEW_STRUCTURE_ENABLED, false);
  }

  public void setEnabledForNewStructure(boolean enabled) {
    myPropertyService.set(NEW_STRUCTURE_ENABLED, enabled);
  }

  private static class AdjustmentsCounters implements ObjLongConsumer<List<Adjustment>> {
    long structuresCount;
    long movesCount;
    long addsCount;

    @Override
    public void accept(List<Adjustment> adjustments, long value) {
      structuresCount++;
      movesCount += adjustments.stream().filter(a -> a instanceof Adjustment.Move).count();
      addsCount += adjustments.stream().filter(a -> a instanceof Adjustment.Add).count();
    }
  }
}
