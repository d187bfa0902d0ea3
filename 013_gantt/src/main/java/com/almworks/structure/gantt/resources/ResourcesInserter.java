/*
 * Builds a flat list of resource items assigned to the task rows of a Gantt chart on a structure,
 * and inserts into the generated forest those the current user may see. createFragment resolves
 * the gantt, reads forest and item updates since the versions saved in the generation context, and
 * works out which rows need another look. It then builds or patches the resource assignment and
 * emits one row per distinct resource. The last forest, item version, row identities, assignment
 * and attribute change tracker persist in the context between runs, so later runs can work
 * incrementally. A registered update checker decides when the framework must run the inserter
 * again.
 */
package com.almworks.structure.gantt.resources;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.generator.NotConfigurable;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.generator.util.RecordingItemChangeFilter;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.GanttIdFactory;
import com.almworks.structure.gantt.GanttUtils;
import com.almworks.structure.gantt.RowsInfo;
import com.almworks.structure.gantt.assembly.GanttAssembly;
import com.almworks.structure.gantt.assembly.GanttAssemblyProvider;
import com.almworks.structure.gantt.attributes.AttributeChangeTracker;
import com.almworks.structure.gantt.attributes.AttributeChangeTrackerFactory;
import com.almworks.structure.gantt.config.Config;
import com.almworks.structure.gantt.config.GanttServiceProvider;
import com.almworks.structure.gantt.config.GanttServiceProviderManager;
import com.almworks.structure.gantt.config.Slice;
import com.almworks.structure.gantt.config.SliceParams;
import com.almworks.structure.gantt.config.cache.SlicesCache;
import com.almworks.structure.gantt.exception.GanttException;
import com.almworks.structure.gantt.forest.GanttAttributeUpdate;
import com.almworks.structure.gantt.forest.GanttForest;
import com.almworks.structure.gantt.forest.GanttForestProvider;
import com.almworks.structure.gantt.forest.GanttForestUpdate;
import com.almworks.structure.gantt.forest.GanttItemUpdate;
import com.almworks.structure.gantt.forest.GanttUpdateUtilKt;
import com.almworks.structure.gantt.gantt.Gantt;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.gantt.IGantt;
import com.almworks.structure.gantt.license.GanttLicenseManager;
import com.almworks.structure.gantt.lifecycle.GanttStoppedChecker;
import com.almworks.structure.gantt.services.RowsInfoCollector;
import com.almworks.structure.gantt.services.RowsInfoCollectorFactory;
import com.almworks.structure.gantt.storage.id.GanttId;
import com.almworks.structure.gantt.util.GanttAttributeUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parameterless transient inserter whose input comes from the map built by
 * ResourcesSkeletonFactory; it keeps per-generation state only in the GenerationContext.
 */
@NotConfigurable
public class ResourcesInserter extends AbstractGenerator.Inserter {
    /**
     * Context keys for state carried from one run to the next; all four "last" values are written
     * together in updateContext, so either every one is present or none is.
     */
    private static final String LAST_FOREST_KEY = "lastForest";
    private static final String LAST_ITEMS_VERSION_KEY = "lastItemsVersionKey";
    private static final String LAST_ITEM_IDENTITIES_KEY = "lastItemIdentities";
    private static final String LAST_RESOURCE_ASSIGNMENT_KEY = "lastResourceAssignment";
    private static final String CHANGE_TRACKER = "changeTracker";
    /**
     * A ganttId parameter equal to -1 makes createFragment return before any filter or row is
     * added.
     */
    private static final Long INACTIVE_GANTT = -1L;

    /**
     * Parameter keys shared with ResourcesSkeletonFactory, which uses the same strings for its
     * JSON query fields and for the generator parameter map.
     */
    public static final String FOREST_SPEC = "forestSpec";
    public static final String STRUCTURE_ID = "structureId";
    public static final String INSECURE = "insecure";
    public static final String GANTT_ID = "ganttId";
    private static final Logger logger = LoggerFactory.getLogger(ResourcesInserter.class);

    private final GanttManager myGanttManager;
    private final GanttServiceProviderManager<?, Gantt, ?> myGanttServiceProviderManager;
    private final RowManager myRowManager;
    private final ForestService myForestService;
    private final GanttForestProvider myForestProvider;
    private final ForestAccessCache myForestAccessCache;
    private final StructureManager myStructureManager;
    private final ItemTracker myItemTracker;
    private final GanttAssemblyProvider myGanttAssemblyProvider;
    private final GanttStoppedChecker myStoppedChecker;
    private final SlicesCache mySlicesCache;
    private final GanttLicenseManager myLicenseManager;
    private final RowsInfoCollectorFactory myRowsInfoCollectorFactory;
    private final GanttIdFactory myIdFactory;
    private final AttributeChangeTrackerFactory myAttributeChangeTrackerFactory;

    public ResourcesInserter(GanttManager ganttManager, GanttServiceProviderManager<?, Gantt, ?> ganttServiceProviderManager,
                             RowManager rowManager, ForestService forestService,
                             GanttForestProvider forestProvider, ForestAccessCache forestAccessCache,
                             StructureManager structureManager, ItemTracker itemTracker,
                             GanttAssemblyProvider ganttAssemblyProvider, GanttStoppedChecker ganttStoppedChecker,
                             SlicesCache slicesCache, GanttLicenseManager licenseManager,
                             RowsInfoCollectorFactory rowsInfoCollectorFactory,
                             GanttIdFactory idFactory,
                             AttributeChangeTrackerFactory attributeChangeTrackerFactory) {
        myGanttManager = ganttManager;
        myGanttServiceProviderManager = ganttServiceProviderManager;
        myRowManager = rowManager;
        myForestService = forestService;
        myForestProvider = forestProvider;
        myForestAccessCache = forestAccessCache;
        myStructureManager = structureManager;
        myItemTracker = itemTracker;
        myGanttAssemblyProvider = ganttAssemblyProvider;
        myStoppedChecker = ganttStoppedChecker;
        mySlicesCache = slicesCache;
        myLicenseManager = licenseManager;
        myRowsInfoCollectorFactory = rowsInfoCollectorFactory;
        myIdFactory = idFactory;
        myAttributeChangeTrackerFactory = attributeChangeTrackerFactory;
    }

    @Override
    public void createFragment(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context, @NotNull ItemForestBuilder builder) {
        // The stop check runs here and again between each costly stage below, so a stopped Gantt
        // service ends generation between stages.
        myStoppedChecker.check();
        Long ganttId = getGanttId(parameters);
        if (INACTIVE_GANTT.equals(ganttId)) {
            return;
        }
        // A missing spec, or one that is not a RestForestSpec, ends the run with no rows.
        ForestSpec forestSpec = getForestSpec(parameters);
        if (forestSpec == null) {
            return;
        }
        long structureId = StructureUtil.nnl(forestSpec.getStructureId());
        boolean isSecured = getSecuredParam(parameters);
        try {
            // Item change filter
            RecordingItemChangeFilter itemChangeFilter = BasicItemChangeFilter.createRecording();
            context.addItemChangeFilter(itemChangeFilter);
            // A non-positive structure id records no structure item, but the gantt is still
            // recorded below.
            if (structureId > 0) {
                itemChangeFilter.recordItem(CoreIdentities.structure(structureId));
            }
            // The filter is registered before this access check, so returning here still leaves
            // the structure watched for later changes.
            if (!myStructureManager.isAccessible(structureId, PermissionLevel.VIEW)) {
                logger.warn("Structure " + structureId + " is not found or not accessible by user");
                return;
            }
            // An explicit gantt id takes priority; with no ganttId parameter the structure's main
            // gantt is used.
            Optional<Gantt> maybeGantt = ganttId != null
                    ? myGanttManager.getGantt(ganttId)
                    : myGanttManager.getMainGantt(structureId);
            if (!maybeGantt.isPresent()) {
                logger.warn("No Gantt has been created for structure " + structureId);
                return;
            }
            Gantt gantt = maybeGantt.get();
            itemChangeFilter.recordItem(myIdFactory.gantt(gantt.getId()));
            // The source is unsecured; visibility is applied later through the RowFilter and
            // getInvisibleRows.
            ForestSource forestSource = GanttUtils.getUnsecuredForestSource(forestSpec, myForestService);
            // On the first run both versions fall back to DataVersion.ZERO, so the item and forest
            // updates start from the very beginning.
            DataVersion lastItemVersion = Optional.ofNullable((DataVersion) context.getObject(LAST_ITEMS_VERSION_KEY)).orElse(DataVersion.ZERO);
            DataVersion lastForestVersion = Optional.ofNullable((VersionedForest) context.getObject(LAST_FOREST_KEY)).map(VersionedForest::getVersion).orElse(DataVersion.ZERO);
            // Update
            ItemVersionUpdate itemsUpdate = myItemTracker.getUpdate(lastItemVersion);
            VersionedForestUpdate forestUpdate = forestSource.getUpdate(lastForestVersion);
            VersionedForest latestForest = forestUpdate.getLatest();
            // Read before updateContext replaces it; null on the first run, which
            // toGanttForestUpdate receives as a null previous forest.
            VersionedForest previousForest = (VersionedForest) context.getObject(LAST_FOREST_KEY);
            GanttForest ganttForest = myForestProvider.createGanttForest(latestForest.getForest());
            LongList rows = ganttForest.getRowIds();
            myStoppedChecker.check();
            List<String> attributeSpecs = getConfiguredResourceSpecs(gantt);
            // The checker is attached before the licence check, so an unlicensed run still
            // regenerates once the licence state flips, because the flag is captured here.
            attachUpdateChecker(context, structureId, latestForest.getVersion(), attributeSpecs, myLicenseManager.isLicensed());
            if (!myLicenseManager.isLicensed()) {
                return;
            }
            trackRows(itemChangeFilter, rows);
            GanttForestUpdate ganttForestUpdate = GanttUpdateUtilKt.toGanttForestUpdate(forestUpdate, previousForest == null ? null : previousForest.getForest(), myForestProvider);
            GanttItemUpdate ganttItemUpdate = GanttUpdateUtilKt.toGanttItemUpdate(itemsUpdate);
            // The attribute update comes from the tracker kept in the context and feeds the row
            // collector together with the forest and item updates.
            GanttAttributeUpdate ganttAttributeUpdate = getGanttAttributeUpdate(context, structureId, latestForest, attributeSpecs);
            RowsInfo rowsInfo = getRowsInfo(context, gantt, rows, ganttItemUpdate, ganttForestUpdate, ganttAttributeUpdate);
            myStoppedChecker.check();

            RowFilter rowFilter = getRowFilter(isSecured);
            // Keys are gantt ids, and each value maps a resource identity to an integer per
            // resource; only the resource identities are used for output.
            Map<GanttId, Map<ItemIdentity, Integer>> resourceAssignment = getResourceAssignment(context, gantt, rowsInfo, rows, rowFilter);
            // Distinct across all rows, so a resource assigned to several tasks is inserted once.
            Stream<ItemIdentity> resourceStream = resourceAssignment.values().stream()
                    .map(Map::keySet)
                    .flatMap(Set::stream)
                    .distinct();
            myStoppedChecker.check();
            ItemForest itemForest = buildResourceForest(resourceStream);
            // The resource forest is checked against the current user's access, and hidden
            // resources are skipped rather than removed from the assignment.
            LongSet invisibleResourceRows = getInvisibleRows(itemForest);
            myStoppedChecker.check();
            for (LongIterator it : itemForest.getForest().getRows()) {
                long rowId = it.value();
                if (!invisibleResourceRows.contains(rowId)) {
                    builder.nextRow(itemForest.getRow(rowId).getItemId());
                }
            }
            // Runs only after the rows have been emitted, so the state it saves matches what this
            // run produced.
            updateContext(context, resourceAssignment, latestForest, itemsUpdate.getVersion(), rows);
        } catch (GanttException e) {
            logger.warn("Cannot generate resources for structure " + structureId, e);
        }
    }

    /**
     * Saves the state that getRowsInfo and getResourceAssignment read on the next run. The row ids
     * are turned into item identities through RowManager, so the next run can compare items even
     * when row ids differ.
     */
    private void updateContext(@NotNull StructureGenerator.GenerationContext context,
                               @NotNull Map<GanttId, Map<ItemIdentity, Integer>> resourceAssignment,
                               @NotNull VersionedForest latestForest,
                               @NotNull DataVersion itemsVersion,
                               @NotNull LongList rows) {
        context.putObject(LAST_RESOURCE_ASSIGNMENT_KEY, resourceAssignment);
        context.putObject(LAST_ITEM_IDENTITIES_KEY, rows.toList().stream()
                .map(rowId -> myRowManager.getRow(rowId).getItemId())
                .collect(Collectors.toSet()));
        context.putObject(LAST_FOREST_KEY, latestForest);
        context.putObject(LAST_ITEMS_VERSION_KEY, itemsVersion);
    }

    @NotNull
    private Map<GanttId, Map<ItemIdentity, Integer>> getResourceAssignment(@NotNull StructureGenerator.GenerationContext context, @NotNull Gantt gantt,
                                                                           @Nullable RowsInfo rowsInfo,
                                                                           @NotNull LongList rows,
                                                                           @NotNull RowFilter rowFilter) throws GanttException {
        // A partial RowsInfo only arises when LAST_ITEM_IDENTITIES_KEY was set, and that key is
        // written alongside this assignment, so update() gets a previous map whenever the result
        // is partial. The previous map is reused as is when nothing changed (rowsInfo null) and it
        // is non-empty. A full RowsInfo rebuilds from scratch. For example, a first run has a null
        // map and full info, so build() runs, while a later run with two changed rows calls
        // update() on the stored map.
        Map<GanttId, Map<ItemIdentity, Integer>> resourceAssignment = (Map<GanttId, Map<ItemIdentity, Integer>>) context.getObject(LAST_RESOURCE_ASSIGNMENT_KEY);
        GanttAssembly assembly = myGanttAssemblyProvider.get(gantt);
        GanttServiceProvider<?, ?> serviceProvider = myGanttServiceProviderManager.getServiceProvider(gantt);
        if (rowsInfo != null || (resourceAssignment == null || resourceAssignment.isEmpty())) {
            // A null rowsInfo only reaches this point when the old assignment is missing or empty,
            // and then every row is processed.
            RowsInfo actual = rowsInfo == null ? RowsInfo.full(rows) : rowsInfo;
            AssignmentUpdateBuilder assignmentUpdateBuilder = new AssignmentUpdateBuilder(
                    assembly, serviceProvider.getAssignmentProvider(), serviceProvider.getItemIdResolver(), rowFilter, actual
            );
            return actual.isFull()
                    ? assignmentUpdateBuilder.build()
                    : assignmentUpdateBuilder.update(resourceAssignment);
        }
        return resourceAssignment;
    }

    @NotNull
    private RowFilter getRowFilter(boolean isSecured) {
        Predicate<BarType> barTypePredicate = type -> type == BarType.TASK;
        return isSecured
                ? new SecuredBarTypeRowFilter(myForestAccessCache, StructureAuth.getUser(), barTypePredicate)
                : new BarTypeRowFilter(barTypePredicate);
    }

    /**
     * Falls back to a full pass over all rows when there are no saved row identities or item
     * version, or when the forest update is itself full. Otherwise the collector narrows the work
     * to rows touched by forest, item or attribute changes, given an empty map as its fifth
     * argument.
     */
    @Nullable
    private RowsInfo getRowsInfo(@NotNull StructureGenerator.GenerationContext context, Gantt gantt, LongList rows, GanttItemUpdate itemsUpdate, GanttForestUpdate forestUpdate, GanttAttributeUpdate ganttAttributeUpdate) {
        RowsInfoCollector rowsInfoCollector = myRowsInfoCollectorFactory.create();
        DataVersion lastItemsVersion = (DataVersion) context.getObject(LAST_ITEMS_VERSION_KEY);
        Set<ItemIdentity> lastItemIdentities = (Set<ItemIdentity>) context.getObject(LAST_ITEM_IDENTITIES_KEY);
        return lastItemIdentities == null
                || forestUpdate instanceof GanttForestUpdate.Full
                || lastItemsVersion == null
                ? RowsInfo.full(rows)
                : rowsInfoCollector.collectRowsInfo(forestUpdate, itemsUpdate, ganttAttributeUpdate, lastItemIdentities, Collections.emptyMap(), gantt);
    }

    @NotNull
    private LongSet getInvisibleRows(ItemForest itemForest) {
        WritableLongSet invisibleRows = new LongOpenHashSet();
        myForestAccessCache.collectInvisibleRows(itemForest, StructureAuth.getUser(), invisibleRows);
        return invisibleRows;
    }

    @NotNull
    private ItemForest buildResourceForest(Stream<ItemIdentity> resourceItemIds) {
        ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
        resourceItemIds.forEach(builder::nextRow);
        return builder.build();
    }

    @Nullable
    private ForestSpec getForestSpec(@NotNull Map<String, Object> parameters) {
        Object restForestSpec = parameters.get(FOREST_SPEC);
        if (restForestSpec instanceof RestForestSpec) {
            try {
                RestForestSpec spec = (RestForestSpec) restForestSpec;
                return ForestSpec.fromRest(spec);
            } catch (IllegalArgumentException | IllegalStateException exception) {
                logger.warn("Invalid forestSpec: " + restForestSpec);
            }
        }
        return null;
    }

    /**
     * Returns null when the parameter is absent, which sends createFragment to the structure's
     * main gantt.
     */
    private Long getGanttId(@NotNull Map<String, Object> parameters) {
        String id = StructureUtil.getSingleParameter(parameters, GANTT_ID);
        return id != null ? GanttUtils.stringToLong(id) : null;
    }

    /**
     * Rows are filtered by user access unless the INSECURE parameter is true.
     */
    private boolean getSecuredParam(@NotNull Map<String, Object> parameters) {
        return !StructureUtil.getSingleParameterBoolean(parameters, INSECURE);
    }

    /**
     * Records the item behind every row, so a change to any task item makes the fragment stale.
     */
    private void trackRows(@NotNull RecordingItemChangeFilter itemChangeFilter, LongList rows) {
        myRowManager.scanAllRows(rows.iterator(), itemChangeFilter::recordItem);
    }

    @NotNull
    private GanttAttributeUpdate getGanttAttributeUpdate(StructureGenerator.GenerationContext context, long structureId, VersionedForest latestForest, List<String> attributeSpecs) {
        AttributeChangeTracker tracker = (AttributeChangeTracker) context.getObject(CHANGE_TRACKER);
        if (tracker == null) {
            tracker = myAttributeChangeTrackerFactory.create(
                    structureId,
                    latestForest,
                    GanttAttributeUtils.parseAttributeSpecs(attributeSpecs)
            );
            context.putObject(CHANGE_TRACKER, tracker);
        } else {
            tracker.updateAttributeSpecs(GanttAttributeUtils.parseAttributeSpecs(attributeSpecs));
            tracker.updateTrackedRows(latestForest);
        }
        return tracker.getUpdate();
    }

    private void attachUpdateChecker(@NotNull StructureGenerator.GenerationContext context, long structureId, DataVersion version, List<String> attributeSpecs, boolean licensed) {
        // Returns true, meaning regenerate, when the licence state differs from the captured flag,
        // when the structure has no main gantt, when the forest has moved past the captured
        // version, when the enabled resource specs differ, or when reading the config throws a
        // GanttException. It looks up the main gantt and the forest by structure id, not by the
        // ganttId parameter or the original forest spec.
        context.addUpdateChecker(() -> {
            try {
                if (licensed != myLicenseManager.isLicensed()) {
                    return true;
                }
                Optional<Gantt> gantt = myGanttManager.getMainGantt(structureId);
                if (!gantt.isPresent()) {
                    return true;
                }
                ForestSource forestSource = GanttUtils.getUnsecuredForestSource(structureId, myForestService);
                if (forestSource.hasUpdate(version)) {
                    return true;
                }
                List<String> currentSpecs = getConfiguredResourceSpecs(gantt.get());
                return isAttributeSpecsChanged(attributeSpecs, currentSpecs);
            } catch (GanttException e) {
                return true;
            }
        });
    }

    /**
     * Compares the two lists by position, so the same specs in another order count as a change.
     * StringUtils.equals treats two nulls as equal, so ["a", null] against ["a", null] yields
     * false.
     */
    private boolean isAttributeSpecsChanged(@NotNull List<String> previousSpecs, @NotNull List<String> currentSpecs) {
        if (currentSpecs.size() != previousSpecs.size()) {
            return true;
        }
        for (int i = 0; i < currentSpecs.size(); i++) {
            if (!StringUtils.equals(currentSpecs.get(i), previousSpecs.get(i))) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    private List<String> getConfiguredResourceSpecs(@NotNull IGantt gantt) throws GanttException {
        return getConfiguredResourceSpecs(mySlicesCache.get(gantt.getId()));
    }

    @Nullable
    private static String getAttributeSpec(@NotNull SliceParams sliceParams) {
        return sliceParams.getString("resourcesSpec", null);
    }

    @NotNull
    private static List<String> getConfiguredResourceSpecs(@NotNull Config<?> config) {
        return config.getSlices().stream()
                .map(Slice::getValue)
                .filter(SliceParams::getEnabled)
                .map(ResourcesInserter::getAttributeSpec)
                .collect(Collectors.toList());
    }
}
