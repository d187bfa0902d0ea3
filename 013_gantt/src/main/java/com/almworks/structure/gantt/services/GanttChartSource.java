/*
 * Keeps, for one Gantt id, the latest computed Gantt chart and a bounded history of diffs between
 * its versions. Clients receive a full chart, an incremental update merged from those diffs, or an
 * empty update. A caller of getUpdate or getLatest first tries a non-blocking calculation lock.
 * The winner rebuilds the chart: incrementally from item, forest and attribute changes when
 * earlier state exists, from scratch otherwise. Others wait on a one-shot latch and then read the
 * published state. Scheduling runs outside the read-write lock; the new chart, version, diff
 * history and cached graph, assignments and attributes are then swapped under its write lock.
 */
package com.almworks.structure.gantt.services;

import com.almworks.integers.LongList;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.pull.VersionedDataSource;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.shared.util.IntegersUtilKt;
import com.almworks.structure.commons.agile.Sprint;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.gantt.BarDependency;
import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.FullRowsInfoReason;
import com.almworks.structure.gantt.GanttBar;
import com.almworks.structure.gantt.GanttBuilder;
import com.almworks.structure.gantt.GanttChart;
import com.almworks.structure.gantt.GanttChartKt;
import com.almworks.structure.gantt.GanttIdFactory;
import com.almworks.structure.gantt.GanttUtils;
import com.almworks.structure.gantt.HiddenBar;
import com.almworks.structure.gantt.RowsInfo;
import com.almworks.structure.gantt.RowsInfoWithReason;
import com.almworks.structure.gantt.SchedulingConstraint;
import com.almworks.structure.gantt.TimestampRange;
import com.almworks.structure.gantt.agile.GanttSprintScheduler;
import com.almworks.structure.gantt.assembly.GanttAssembly;
import com.almworks.structure.gantt.assembly.GanttAssemblyProvider;
import com.almworks.structure.gantt.attributes.AttributeChangeTracker;
import com.almworks.structure.gantt.attributes.AttributeChangeTrackerFactory;
import com.almworks.structure.gantt.attributes.GanttAttributes;
import com.almworks.structure.gantt.attributes.GanttCachedAttributeProvider;
import com.almworks.structure.gantt.attributes.ResourceAwareBarAttributeProvider;
import com.almworks.structure.gantt.calendar.CalendarScheduler;
import com.almworks.structure.gantt.calendar.WorkCalendar;
import com.almworks.structure.gantt.calendar.WorkCalendarProvider;
import com.almworks.structure.gantt.calendar.index.IndexedWorkCalendarScheduler;
import com.almworks.structure.gantt.calendar.index.TimelineAndAvailabilityIndexProviderImpl;
import com.almworks.structure.gantt.config.Config;
import com.almworks.structure.gantt.config.GanttConfigDto;
import com.almworks.structure.gantt.config.GanttServiceProvider;
import com.almworks.structure.gantt.config.SchedulingSettings;
import com.almworks.structure.gantt.config.SchedulingSettingsFactory;
import com.almworks.structure.gantt.config.ServerGanttServiceProvider;
import com.almworks.structure.gantt.config.ServerGanttServiceProviderManager;
import com.almworks.structure.gantt.config.Slice;
import com.almworks.structure.gantt.config.SliceParams;
import com.almworks.structure.gantt.estimate.EstimateProviderFactory;
import com.almworks.structure.gantt.exception.Gantt404Exception;
import com.almworks.structure.gantt.exception.GanttException;
import com.almworks.structure.gantt.forest.GanttAttributeUpdate;
import com.almworks.structure.gantt.forest.GanttForest;
import com.almworks.structure.gantt.forest.GanttForestProvider;
import com.almworks.structure.gantt.forest.GanttForestUpdate;
import com.almworks.structure.gantt.forest.GanttItemUpdate;
import com.almworks.structure.gantt.forest.GanttUpdateUtilKt;
import com.almworks.structure.gantt.gantt.Gantt;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.graph.GanttGraph;
import com.almworks.structure.gantt.graph.GraphBuilder;
import com.almworks.structure.gantt.graph.basic.BasicGraph;
import com.almworks.structure.gantt.graph.basic.BasicGraphSource;
import com.almworks.structure.gantt.graph.diagnostics.GanttSchedulingError;
import com.almworks.structure.gantt.links.BarDependencyId;
import com.almworks.structure.gantt.perfstats.UpdateObserver;
import com.almworks.structure.gantt.precision.PrecisionManager;
import com.almworks.structure.gantt.resources.AssignmentUpdateBuilderKt;
import com.almworks.structure.gantt.resources.DefaultsAwareResourceSettingsProvider;
import com.almworks.structure.gantt.resources.ResourceAllocation;
import com.almworks.structure.gantt.scheduling.ConflictType;
import com.almworks.structure.gantt.scheduling.SchedulingConflictsService;
import com.almworks.structure.gantt.scheduling.TimeAxis;
import com.almworks.structure.gantt.storage.id.GanttId;
import com.almworks.structure.gantt.FixVersion;
import com.almworks.structure.gantt.util.CoroutineUtilKt;
import com.almworks.structure.gantt.util.DiffUtilKt;
import com.almworks.structure.gantt.util.Either;
import com.almworks.structure.gantt.util.EitherKt;
import com.almworks.structure.gantt.util.GanttAttributeUtils;
import com.almworks.structure.gantt.util.GanttAuthHelper;
import com.almworks.structure.gantt.util.VersionsDiff;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance serves one Gantt id. State changes only in the thread holding myCalculationLock,
 * and the chart fields that readers use are replaced under the write lock of myChartUpdateLock.
 */
class GanttChartSource implements VersionedDataSource<VersionedGanttChartUpdate>, GanttChartDataProvider<GanttConfigDto> {

  private final long myGanttId;
  private final ServerGanttServiceProviderManager myServiceProviderManager;
  private final GanttBuilder myGanttBuilder;
  private final ItemTracker myItemTracker;
  private final ForestService myForestService;
  private final GanttManager myGanttManager;
  private final SchedulingConflictsService myConflictsService;
  private final RowsInfoCollector myRowsInfoCollector;
  private final UpdateObserver myUpdateObserver;
  private final WorkCalendarProvider myWorkCalendarProvider;
  private final GanttAssemblyProvider myGanttAssemblyProvider;
  private final FixVersionsProvider myFixVersionsProvider;
  private final StructureLicenseManager myLicenseManager;
  private final GanttIdFactory myIdFactory;
  private final GanttForestProvider myForestProvider;
  private final AttributeChangeTrackerFactory myAttributeChangeTrackerFactory;
  private final EstimateProviderFactory<IssueInputParameters> myEstimateProviderFactory;
  private final GanttAuthHelper myGanttAuthHelper;
  private final BasicGraphService myBasicGraphService;

  /**
   * Upper limit on the diffs appendDiff keeps, read from a system property with a default of 500.
   * A client whose version lies before the retained history gets the full chart from
   * calculateUpdate.
   */
  private final int maxVersionsToKeep;
  /**
   * Held by the one thread that is recalculating; other callers use tryLock and skip recalculation
   * instead of blocking.
   */
  private final ReentrantLock myCalculationLock = new ReentrantLock();
  /**
   * Guards the published state (version, diff history, last chart and cached graph data). Writers
   * hold it only while swapping values, never during scheduling.
   */
  private final ReadWriteLock myChartUpdateLock = new ReentrantReadWriteLock();
  /**
   * Opened once the first calculation attempt ends, even if it throws, so getUpdate and getLatest
   * never read state before that attempt has finished. Later countDown calls have no effect.
   */
  private final CountDownLatch myChartIsReady = new CountDownLatch(1);
  /**
   * Item tracker version up to which item changes have already been examined; reset to null when
   * the license state flips.
   */
  @Nullable
  private DataVersion myItemsVersion;
  /**
   * Resource occupation taken from the last chart and passed to the rows-info collector on
   * incremental updates.
   */
  @Nullable
  private Map<ItemIdentity, LongList> myLastResourceOccupation;
  /**
   * Version of the latest published state, incremented once per published change. Its signature
   * comes from createRuntimeSignature; a client version not comparable with it gets the full
   * chart.
   */
  @NotNull
  private DataVersion myVersion;
  /**
   * Forest the last chart was computed from; its version is the base for the next forest update
   * and for the scheduling-error diagnostics.
   */
  @Nullable
  private VersionedForest myForest;
  /**
   * When licensed, the item identity of every row in the last forest. When unlicensed, the gantt,
   * main gantt and config identities whose changes invalidate the placeholder chart.
   */
  @Nullable
  private Set<ItemIdentity> myItemIdentities;
  /**
   * Created on the first full rebuild and then kept. Together with a non-null last chart, it
   * selects the incremental branch in update.
   */
  @Nullable
  private AttributeChangeTracker myAttributeChangeTracker;
  /**
   * Per-version diffs, oldest first, that calculateUpdate merges for clients a few versions
   * behind.
   */
  @NotNull
  private final Deque<VersionedGanttChartUpdate.GanttChartDiff> myDiffs;
  /**
   * License state seen at the last check; only updateLicensed changes it.
   */
  private boolean myLicensed = true;
  /**
   * Latest full chart. It is volatile because getLastGanttChart reads it without a lock. It is
   * null before the first calculation and after a license flip.
   */
  @Nullable
  private volatile VersionedGanttChartUpdate.FullUpdate myLastGanttChart;
  /**
   * Dependency graph of the last chart; getLatest reuses it to build the scheduling graph.
   */
  @Nullable
  private BasicGraph myLastBasicGantt;
  /**
   * Resource assignments per Gantt id from the last chart, the previous state that
   * assignmentUpdate starts from on the next rebuild.
   */
  @Nullable
  private Map<GanttId, Map<ItemIdentity, Integer>> myLastAssignments;
  /**
   * Attributes of the last chart keyed by long id; they seed the cached attribute provider on the
   * next rebuild.
   */
  @Nullable
  private Map<Long, GanttAttributes> myLastAttributes;
  /**
   * Gantt definition the current state was built for. calculateEmptyUpdate compares the freshly
   * loaded gantt against it, and getLatest uses it to look up the service provider.
   */
  @Nullable
  private Gantt myGantt;
  /**
   * Ids of standard issue fields. isObservableSpec rejects specs with these ids, so the attribute
   * change tracker never watches them.
   */
  private static final Set<String> KNOWN_ISSUE_FIELDS = Sets.newHashSet(
        "assignee",
        "issuekey",
        "created",
        "creator",
        "description",
        "duedate",
        "environment",
        "issuetype",
        "updated",
        "timeestimate",
        "timespent",
        "timeoriginalestimate",
        "priority",
        "security",
        "status",
        "resolutiondate",
        "reporter",
        "resolution"
  );

  public GanttChartSource(final long ganttId,
                          GanttForestProvider forestProvider,
                          ServerGanttServiceProviderManager serviceProviderManager,
                          GanttBuilder ganttBuilder, ItemTracker itemTracker,
                          ForestService forestService,
                          GanttManager ganttManager,
                          SchedulingConflictsService conflictsService,
                          UpdateObserver updateObserver,
                          WorkCalendarProvider workCalendarProvider,
                          GanttAuthHelper ganttAuthHelper,
                          GanttAssemblyProvider ganttAssemblyProvider,
                          StructureLicenseManager licenseManager,
                          GanttIdFactory idFactory,
                          AttributeChangeTrackerFactory attributeChangeTrackerFactory,
                          EstimateProviderFactory<IssueInputParameters> estimateProviderFactory,
                          RowsInfoCollectorFactory rowsInfoCollectorFactory,
                          BasicGraphService basicGraphService,
                          FixVersionsProvider fixVersionsProvider) {
    myGanttId = ganttId;
    myServiceProviderManager = serviceProviderManager;
    myGanttBuilder = ganttBuilder;
    myItemTracker = itemTracker;
    myForestService = forestService;
    myGanttManager = ganttManager;
    myConflictsService = conflictsService;
    myLicenseManager = licenseManager;
    myIdFactory = idFactory;
    myForestProvider = forestProvider;
    // The collector is created per source, and getFullReason reads back state left by its last
    // collectRowsInfo call, so it is not shared.
    myRowsInfoCollector = rowsInfoCollectorFactory.create();
    myUpdateObserver = updateObserver;
    myWorkCalendarProvider = workCalendarProvider;
    myGanttAssemblyProvider = ganttAssemblyProvider;
    myFixVersionsProvider = fixVersionsProvider;
    // Integer.getInteger falls back to 500 when the property is absent or not a valid integer.
    maxVersionsToKeep = Integer.getInteger("com.almworks.gantt.versionCacheLimit", 500);
    // Pre-sized to the limit so the deque does not grow while it fills.
    myDiffs = new ArrayDeque<>(maxVersionsToKeep);
    // Starts at version zero under a fresh runtime signature. DataVersion.ZERO, which the
    // placeholder chart carries and clients send, is handled separately in calculateUpdate.
    myVersion = new DataVersion(StructureUtil.createRuntimeSignature(), 0);
    myAttributeChangeTrackerFactory = attributeChangeTrackerFactory;
    myEstimateProviderFactory = estimateProviderFactory;
    myGanttAuthHelper = ganttAuthHelper;
    myBasicGraphService = basicGraphService;
  }

  @NotNull
  @Override
  public DataVersion getCurrentVersion() {
    // Pairs with the write lock taken wherever myVersion changes, so the reader sees a fully
    // published version.
    myChartUpdateLock.readLock().lock();
    try {
      return myVersion;
    } finally {
      myChartUpdateLock.readLock().unlock();
    }
  }

  @NotNull
  @Override
  public VersionedGanttChartUpdate getUpdate(@NotNull DataVersion fromVersion) {
    // Either recalculates now, when no other thread is doing so, or returns null at once. A
    // non-null result appears only when unlicensed, and is then the placeholder chart.
    Gantt gantt = getGantt();
    VersionedGanttChartUpdate emptyUpdate = updateOrEmpty(gantt, () -> calculateEmptyUpdate(gantt));
    if (emptyUpdate != null) {
      return emptyUpdate;
    }
    try {
      // Blocks only until the first calculation attempt has ended. After that the latch stays
      // open, and readers use the published chart even while another thread rebuilds.
      myChartIsReady.await();
    } catch (InterruptedException e) {
      throw new StructureRuntimeException("Failed to calculate Gantt chart update: ", e);
    }
    myChartUpdateLock.readLock().lock();
    try {
      // requireNonNull throws if no chart was ever published, for example when the first
      // calculation threw before reaching the write lock.
      return calculateUpdate(fromVersion, Objects.requireNonNull(myLastGanttChart));
    } finally {
      myChartUpdateLock.readLock().unlock();
    }
  }

  @NotNull
  private ForestSource getForestSource(@NotNull Gantt gantt) {
    return GanttUtils.getUnsecuredForestSourceRuntime(gantt.getStructureId(), myForestService);
  }

  @NotNull
  private Gantt getGantt() {
    // Loaded on every request, so edits to the gantt definition are seen and can be compared with
    // myGantt.
    return GanttUtils.getGantt(myGanttId, myGanttManager);
  }

  /**
   * Runs under the write lock. On a flip in either direction, dropping the last chart sends update
   * down the full-rebuild branch. Dropping myGantt and the identities makes calculateEmptyUpdate
   * build a new placeholder.
   */
  private void updateLicensed() {
    boolean licensed = myLicenseManager.isLicensed();
    if (myLicensed != licensed) {
      myLastGanttChart = null;
      myItemsVersion = null;
      myGantt = null;
      myItemIdentities = null;
      myLicensed = licensed;
    }
  }

  /**
   * Builds a placeholder FullUpdate at DataVersion.ZERO with no bars, dependencies, resources,
   * sprints or versions, and a zero-length range at the current time. Unlicensed clients still
   * receive config, scheduling settings and calendars. It is rebuilt when there is none yet, when
   * the gantt differs from myGantt, or when the item tracker reports a change to the gantt, main
   * gantt or config item. Otherwise the cached one is returned.
   */
  private VersionedGanttChartUpdate calculateEmptyUpdate(Gantt gantt) {
    boolean isChanged = myLastGanttChart == null || !gantt.equals(myGantt);
    // Tracker changes are only examined when nothing already forces a rebuild and a baseline item
    // version exists.
    if (!isChanged && myItemsVersion != null) {
      ItemVersionUpdate itemsUpdate = myItemTracker.getUpdate(myItemsVersion);
      if (myItemIdentities == null) {
        myItemIdentities = ImmutableSet.of(
              myIdFactory.gantt(gantt.getId()),
              myIdFactory.gantt(gantt.getMainGanttId()),
              myIdFactory.config(gantt.getConfigId()));
      }
      assert myItemIdentities != null;
      // Any affected item among the tracked identities counts, e.g. an edit of the config item
      // forces a new placeholder.
      isChanged = itemsUpdate.getAffectedItems().stream().anyMatch(myItemIdentities::contains);
      // Advanced even when nothing matched, so the same changes are not examined twice.
      myItemsVersion = itemsUpdate.getVersion();
    } else {
      // Without a usable baseline, tracking starts from now; a rebuild that follows covers
      // everything before this point.
      myItemsVersion = myItemTracker.getCurrentVersion();
    }
    if (isChanged) {
      final long now = Instant.now().toEpochMilli();
      final GanttServiceProvider<GanttConfigDto, IssueInputParameters> serviceProvider = getServiceProvider(gantt);
      Config<GanttConfigDto> config = serviceProvider.getConfig();
      Map<Integer, SchedulingSettings> schedulingSettingsMap = Maps.newHashMap();
      // One SchedulingSettings per slice, keyed by the slice index that mapSliceParams passes.
      config.mapSliceParams((sliceParams, index) ->
            schedulingSettingsMap.put(index, serviceProvider.getSchedulingSettingsFactory().create(sliceParams)));
      WorkCalendar workCalendar = myWorkCalendarProvider.getCalendarOrFallback(
            serviceProvider.getPresentationSettings().getWorkCalendarId());
      WorkCalendar resourceCalendar = myWorkCalendarProvider.getCalendarOrFallback(
            config.getBase().getResourceCalendarId());
      myLastGanttChart = new VersionedGanttChartUpdate.FullUpdate(
            DataVersion.ZERO, LongObjMap.EMPTY, Collections.emptySet(), new TimestampRange(now, now),
            schedulingSettingsMap, Collections.emptyMap(), config.getBean(), workCalendar,
            resourceCalendar, LongObjMap.EMPTY, Collections.emptySet());
      myGantt = gantt;
    }
    return myLastGanttChart;
  }

  /**
   * Works out what changed since the last published chart and then either rebuilds the chart or
   * records a diff of versions and baselines only. With a last chart and a tracker, rows info
   * comes from item, forest and attribute changes. Otherwise every forest row is marked with
   * reason NoState, and a new attribute change tracker and item baseline are set up.
   */
  private void update(@NotNull Gantt gantt, @NotNull ForestSource forestSource) {
    VersionedForest versionedForest = forestSource.getLatest();
    Forest forest = versionedForest.getForest();
    final Set<Long> updatedBaselines;
    final FullRowsInfoReason fullReason;
    final RowsInfo rowsInfo;
    if (myLastGanttChart != null && myAttributeChangeTracker != null) { // incremental update
      assert myItemIdentities != null;
      assert myLastBasicGantt != null;
      assert myLastAssignments != null;
      assert myItemsVersion != null;
      assert myForest != null;
      assert myLastResourceOccupation != null;
      ItemVersionUpdate itemsUpdate = myItemTracker.getUpdate(myItemsVersion);
      VersionedForestUpdate forestUpdate = forestSource.getUpdate(myForest.getVersion());
      // The tracker learns the current forest rows before its update is read, so that update
      // refers to the current rows.
      myAttributeChangeTracker.updateTrackedRows(versionedForest);
      // A full item update or a changed gantt configuration can change which attributes matter, so
      // the tracked specs are recomputed before reading attribute changes.
      if (itemsUpdate.isFull() || GanttAttributeUtils.isConfigurationChanged(gantt, myIdFactory, itemsUpdate.getAffectedItems())) {
        myAttributeChangeTracker.updateAttributeSpecs(getAttributeSpecs(gantt));
      }
      GanttItemUpdate ganttItemUpdate = GanttUpdateUtilKt.toGanttItemUpdate(itemsUpdate);
      // The forest change is expressed against the forest of the last chart, not the newest one.
      GanttForestUpdate ganttForestUpdate = GanttUpdateUtilKt.toGanttForestUpdate(forestUpdate, myForest.getForest(), myForestProvider);
      GanttAttributeUpdate attributeUpdate = myAttributeChangeTracker.getUpdate();
      // Returns null when none of the changes require recalculating rows; that case is handled by
      // the branch below.
      rowsInfo = myRowsInfoCollector.collectRowsInfo(
            ganttForestUpdate, ganttItemUpdate, attributeUpdate, myItemIdentities, myLastResourceOccupation, gantt);
      fullReason = myRowsInfoCollector.getFullReason();
      // Ids of this gantt's baselines found among the changed items; they are passed on into the
      // diff.
      updatedBaselines = GanttUpdateUtilKt.updatedBaselines(ganttItemUpdate, gantt.getId());
      // Advanced before the rebuild, so the next call starts after the changes just consumed.
      myItemsVersion = itemsUpdate.getVersion();
    } else {
      updatedBaselines = Collections.emptySet();
      fullReason = FullRowsInfoReason.NoState.INSTANCE;
      // With no previous state, every row of the forest is recalculated.
      rowsInfo = RowsInfo.full(forest.getRows());
      myAttributeChangeTracker = myAttributeChangeTrackerFactory.create(gantt.getStructureId(), versionedForest, getAttributeSpecs(gantt));
      myItemsVersion = myItemTracker.getCurrentVersion();
    }
    // Null means EmptyUpdate
    if (rowsInfo != null) {
      // The reason travels with the rows info so the update observer can see why a full or partial
      // rebuild happened.
      RowsInfoWithReason rowsInfoWithReason = new RowsInfoWithReason(rowsInfo, fullReason);
      ApplicationUser owner = myGanttManager.getOwner(gantt);
      // The rebuild runs with the gantt owner as the acting user, through GanttAuthHelper.sudo.
      myGanttAuthHelper.sudo(owner, false, () -> {
        updateLastGantt(rowsInfoWithReason, gantt, forestSource, updatedBaselines);
        return null;
      });
    } else if (myLastGanttChart != null) {
      // Even with no rows to recalculate, fix versions or baselines may have changed.
      // recalculateOnVersionsUpdate publishes a new version only if they did.
      recalculateOnVersionsUpdate(gantt, myLastGanttChart, updatedBaselines);
    }
  }

  /**
   * Picks the update that brings a client from fromVersion to the last chart. That is the last
   * chart itself when unlicensed, and an EmptyUpdate carrying current settings when the client is
   * current. A full chart is sent for ZERO, an incomparable version or a version older than the
   * history. Otherwise an IncrementalUpdate is merged from the tail of myDiffs. Callers hold the
   * read lock.
   */
  @NotNull
  private VersionedGanttChartUpdate calculateUpdate(@NotNull DataVersion fromVersion,
                                                    @NotNull VersionedGanttChartUpdate.FullUpdate last) {
    if (!myLicensed) {
      return last;
    }
    DataVersion toVersion = last.getVersion();
    if (toVersion.equals(fromVersion)) {
      return new VersionedGanttChartUpdate.EmptyUpdate(
            fromVersion, toVersion,
            last.getRange(), last.getSchedulingSettings(), last.getConfig(), last.getCalendar(), last.getResourceCalendar());
    }
    if (fromVersion.equals(DataVersion.ZERO) || !fromVersion.isComparable(toVersion)) {
      return last;
    }
    // Relies on one diff per version step, the newest ending at myVersion. With 3 diffs, myVersion
    // 10 and fromVersion 8: index is 3 - 2 = 1, so the last two diffs merge. With fromVersion 5,
    // index is 3 - 5 = -2 and the full chart is returned.
    int index = myDiffs.size() - (myVersion.getVersion() - fromVersion.getVersion());
    if (index < 0) {
      return last;
    }
    Stream<VersionedGanttChartUpdate.GanttChartDiff> updates = myDiffs.stream().skip(index);
    // Bars are sent whole, not diffed: each bar stamped with a version newer than fromVersion is
    // included. This works because getVersionedBars keeps the older version of an unchanged bar.
    Set<Either<HiddenBar, GanttBar>> changedBars =
          filterBars(last.getBars(), bar -> fromVersion.isBefore(bar.getVersion()));
    return merge(
          fromVersion, toVersion, updates, changedBars,
          last.getRange(), last.getSchedulingSettings(), last.getConfig(), last.getCalendar(), last.getResourceCalendar(),
          last.getResourceSettings(), last.getSprints(), last.getDependencies());
  }

  /**
   * Recomputes the chart for the given rows and publishes it. Assignments, attribute providers and
   * the schedule are computed without the chart lock, so readers keep seeing the previous chart
   * meanwhile. Then, under the write lock, the version is incremented, a diff against the previous
   * chart is appended, bars are versioned and all cached state is replaced together.
   */
  private void updateLastGantt(@NotNull RowsInfoWithReason rowsInfoWithReason,
                               @NotNull Gantt gantt,
                               @NotNull ForestSource forestSource,
                               @NotNull Set<Long> updatedBaselines)
        throws ConfigNotFoundException, StructureRuntimeException {
    long structureId = gantt.getStructureId();
    RowsInfo rowsInfo = rowsInfoWithReason.getRowsInfo();
    final ServerGanttServiceProvider serviceProvider = getServiceProvider(gantt);
    // The service provider's latest forest is the one scheduled here and stored as myForest, not
    // the forest that produced the rows info.
    final VersionedForest latestVersionedForest = serviceProvider.getLatestVersionedForest();
    Forest forest = latestVersionedForest.getForest();
    // The constraint uses the STRAIGHT time axis anchored at the gantt's start date.
    final SchedulingConstraint schedulingConstraint =
          new SchedulingConstraint(TimeAxis.STRAIGHT, EitherKt.left(gantt.getStartDate()));
    final GanttAssembly assembly = getAssembly(gantt);
    // New assignments are derived from the rows info and the previous assignments;
    // myLastAssignments is null on a first build.
    Map<GanttId, Map<ItemIdentity, Integer>> updatedAssignments =
          AssignmentUpdateBuilderKt.assignmentUpdate(rowsInfo, myLastAssignments, assembly, serviceProvider);
    Config<GanttConfigDto> config = serviceProvider.getConfig();
    DefaultsAwareResourceSettingsProvider resourceSettingsProvider = serviceProvider.getResourceSettingsProvider();
    WorkCalendar calendar = myWorkCalendarProvider.getCalendarOrFallback(
          serviceProvider.getPresentationSettings().getWorkCalendarId());
    TimelineAndAvailabilityIndexProviderImpl indexesProvider = TimelineAndAvailabilityIndexProviderImpl.create(gantt, resourceSettingsProvider);
    ResourceAwareBarAttributeProvider resourceAwareBarAttributeProvider = new ResourceAwareBarAttributeProvider(serviceProvider, updatedAssignments, indexesProvider);
    // Wraps the resource-aware provider together with the previous chart's attributes, which are
    // null on a first build.
    GanttCachedAttributeProvider cachedAttributeProvider = new GanttCachedAttributeProvider(myLastAttributes, resourceAwareBarAttributeProvider);
    GanttChart chart;
    try {
      // A label naming the structure and gantt is pushed onto ThreadNameInfo for the scheduling
      // step and popped in finally, even on error.
      ThreadNameInfo.INSTANCE.push("Calculating Gantt (structure #" + gantt.getStructureId() + ", gantt #" + gantt.getId() + ")");
      BasicGraphSource basicGraphSource = myBasicGraphService.getBasicGraphSource(gantt);
      Map<Long, Set<ConflictType>> ignoredConflicts = CoroutineUtilKt.getIgnoredConflictsBlocking(myConflictsService,
            gantt);
      chart = myGanttBuilder.buildFromSource(rowsInfo, basicGraphSource,
            cachedAttributeProvider, updatedAssignments, assembly,
            indexesProvider, indexesProvider,
            resourceSettingsProvider, serviceProvider, schedulingConstraint, calendar,
            ignoredConflicts);
    } catch (GanttSchedulingError e) {
      // Attach the forest change and the new forest to the diagnostics
      if (myForest != null) {
        // The forest change runs from the last published forest up to now.
        e.diagnostics().forestUpdate = forestSource.getUpdate(myForest.getVersion());
      }
      e.diagnostics().newForest = latestVersionedForest;
      // Rethrown after enrichment; no published chart state has been replaced at this point.
      throw e;
    } finally {
      ThreadNameInfo.INSTANCE.pop();
    }
    Map<ItemIdentity, ResourceSettings> settingsMap = AssignmentUpdateBuilderKt.getResourceSettings(resourceSettingsProvider, chart, updatedAssignments);
    // Sprints are scheduled only for boards referenced by task bars; see calculateSprintsForBars.
    final LongObjMap<List<Sprint>> sprints = calculateSprintsForBars(chart.getBars(), serviceProvider.getSprintScheduler());
    final Set<FixVersion> versions = myFixVersionsProvider.getVersions(gantt);
    // From here to unlock the published values are replaced together, so a reader holding the read
    // lock sees all old or all new chart state.
    myChartUpdateLock.writeLock().lock();
    try {
      GanttForest ganttForest = myForestProvider.createGanttForest(forest);
      // Item identity of each current row, used by the rows-info collector on the next incremental
      // update.
      myItemIdentities = forest.getRows().toList().stream().map(ganttForest::getItemId).collect(Collectors.toSet());
      myForest = latestVersionedForest;
      myGantt  = gantt;
      DataVersion fromVersion = myVersion;
      myVersion = myVersion.increment();
      // A first chart has no predecessor, so no diff is appended for it.
      if (myLastGanttChart != null) {
        appendDiff(diff(fromVersion, myVersion, Objects.requireNonNull(myLastGanttChart),
              chart, settingsMap, sprints, versions, serviceProvider, updatedBaselines));
      }
      // Must run before myLastGanttChart is replaced, because unchanged bars keep the version
      // stored in the old chart.
      LongObjMap<VersionedGanttBar> versionedBars =
            getVersionedBars(chart.getAllBars(), myLastGanttChart, myVersion, settingsMap);
      WorkCalendar resourceCalendars = myWorkCalendarProvider.getCalendarOrFallback(config.getBase().getResourceCalendarId());
      SchedulingSettingsFactory schedulingSettingsFactory = serviceProvider.getSchedulingSettingsFactory();
      Map<Integer, SchedulingSettings> schedulingSettingsMap = Maps.newHashMap();
      config.mapSliceParams((sliceParams, index) ->
            schedulingSettingsMap.put(index, schedulingSettingsFactory.create(sliceParams)));
      myLastGanttChart = new VersionedGanttChartUpdate.FullUpdate(myVersion, versionedBars, chart.getDependencies(),
            chart.getRange(), schedulingSettingsMap, settingsMap, config.getBean(), calendar,
            resourceCalendars, sprints, versions);
      myLastBasicGantt = chart.getBasicGraph();
      myLastAssignments = updatedAssignments;
      myLastAttributes = chart.getAttributes();
      myLastResourceOccupation = GanttChartKt.getResourceOccupation(chart);
      // Records a change of this gantt's attributes item in the item tracker, so tracker listeners
      // see that the attributes were recomputed.
      myItemTracker.recordChange(myIdFactory.ganttAttributes(myGanttId));
    } finally {
      myChartUpdateLock.writeLock().unlock();
    }
    // The observer runs after the lock is released, with the chart and the rows info and reason
    // behind this rebuild.
    myUpdateObserver.observe(structureId, chart, rowsInfoWithReason);
  }

  @NotNull
  private GanttAssembly getAssembly(@NotNull Gantt gantt) {
    try {
      return myGanttAssemblyProvider.get(gantt);
    } catch (GanttException e) {
      throw new StructureRuntimeException(e);
    }
  }

  @NotNull
  private ServerGanttServiceProvider getServiceProvider(@NotNull Gantt gantt) {
    try {
      return myServiceProviderManager.getServiceProvider(gantt);
    } catch (GanttException e) {
      // A missing gantt configuration surfaces as ConfigNotFoundException; any other
      // GanttException is wrapped in StructureRuntimeException.
      if (e instanceof Gantt404Exception) {
        throw new ConfigNotFoundException();
      }
      throw new StructureRuntimeException(e);
    }
  }

  /**
   * Folds a run of consecutive diffs into one IncrementalUpdate. The id sets of rows,
   * dependencies, resources, boards, fix versions and baselines are accumulated by trackers in
   * diff order. Then only the resource settings, sprints and dependencies of the last chart whose
   * ids were added or changed are attached. Range, settings, config and calendars come from the
   * last chart, not from the diffs.
   */
  @NotNull
  private static VersionedGanttChartUpdate.IncrementalUpdate merge(
        @NotNull DataVersion fromVersion,
        @NotNull DataVersion toVersion,
        @NotNull Stream<VersionedGanttChartUpdate.GanttChartDiff> diffs,
        @NotNull Set<Either<HiddenBar, GanttBar>> changedBars,
        @NotNull TimestampRange lastRange,
        @NotNull Map<Integer, SchedulingSettings> schedulingSettings,
        GanttConfigDto lastConfig,
        @NotNull WorkCalendar lastCalendar, @NotNull WorkCalendar lastResourceCalendar,
        @NotNull Map<ItemIdentity, ResourceSettings> resourceSettings,
        @NotNull LongObjMap<List<Sprint>> sprints,
        @NotNull Set<BarDependency> dependencies) {
    // Rows are only added or removed here; content changes of rows travel as versioned bars.
    DiffTracker<Long, LongSet, WritableLongSet> rowsTracker = DiffTracker.ofLongSet();
    DiffChangesTracker<BarDependencyId, Set<BarDependencyId>, Set<BarDependencyId>> dependencyTracker = DiffChangesTracker.ofHashSet();
    DiffChangesTracker<ItemIdentity, Set<ItemIdentity>, Set<ItemIdentity>> resourceTracker = DiffChangesTracker.ofHashSet();
    DiffChangesTracker<Long, LongSet, WritableLongSet> boardsTracker = DiffChangesTracker.ofLongSet();
    DiffChangesTracker<FixVersion, Set<FixVersion>, Set<FixVersion>> versionTracker = DiffChangesTracker.ofHashSet();
    DiffChangesTracker<Long, Set<Long>, Set<Long>> baselineTracker = DiffChangesTracker.ofHashSet();
    diffs.forEach(diff -> {
      rowsTracker.trackDataChanges(diff.getAddedRows(), diff.getRemovedRows());
      dependencyTracker.trackDataChanges(
            diff.getAddedDependencyIds(), diff.getRemovedDependencyIds(), diff.getChangedDependencyIds());
      resourceTracker.trackDataChanges(
            diff.getAddedResourceIds(), diff.getRemovedResourceIds(), diff.getChangedResourceIds());
      boardsTracker.trackDataChanges(diff.getAddedBoards(), diff.getRemovedBoards(), diff.getChangedBoards());
      versionTracker.trackDataChanges(diff.getAddedVersions(), diff.getRemovedVersions(), diff.getChangedVersions());
      // Baselines are only ever reported as changed, never as added or removed.
      baselineTracker.trackDataChanges(Collections.emptySet(), Collections.emptySet(), diff.getChangedBaselines());
    });
    Set<ItemIdentity> addedResourceIds = resourceTracker.getAdded();
    Set<ItemIdentity> changedResourceIds = resourceTracker.getChanged();
    // Maps.filterKeys returns a live filtered view over resourceSettings, not a copy.
    Map<ItemIdentity, ResourceSettings> changedResourceSettings = Maps.filterKeys(resourceSettings,
          resourceId -> addedResourceIds.contains(resourceId) || changedResourceIds.contains(resourceId));
    LongSet addedBoardIds = boardsTracker.getAdded();
    LongSet changedBoardIds = boardsTracker.getChanged();
    LongObjMap<List<Sprint>> changedSprints = GanttUtils.filterLongKeys(sprints,
          rapidViewId -> addedBoardIds.contains(rapidViewId) || changedBoardIds.contains(rapidViewId));
    Set<BarDependencyId> addedDependencyIds = dependencyTracker.getAdded();
    Set<BarDependencyId> changedDependencyIds = dependencyTracker.getChanged();
    // Removed dependencies need only their ids; added and changed ones are sent as full objects
    // taken from the last chart.
    Map<BarDependencyId, BarDependency> changedDependencies = dependencies.stream().filter(
          dependency -> addedDependencyIds.contains(dependency.getId()) || changedDependencyIds.contains(dependency.getId())
    ).collect(Collectors.toMap(BarDependency::getId, Function.identity()));
    Set<FixVersion> addedVersions = versionTracker.getAdded();
    Set<FixVersion> removedVersions = versionTracker.getRemoved();
    Set<FixVersion> changedVersions = versionTracker.getChanged();
    Set<Long> changedBaselines = baselineTracker.getChanged();
    return new VersionedGanttChartUpdate.IncrementalUpdate(
          fromVersion, toVersion, changedBars,
          rowsTracker.getAdded(),
          rowsTracker.getRemoved(),
          addedDependencyIds,
          changedDependencyIds,
          dependencyTracker.getRemoved(),
          lastRange,
          schedulingSettings,
          lastConfig,
          lastCalendar,
          lastResourceCalendar,
          addedResourceIds,
          changedResourceIds,
          resourceTracker.getRemoved(),
          changedResourceSettings,
          addedBoardIds,
          changedBoardIds,
          boardsTracker.getRemoved(),
          addedVersions,
          removedVersions,
          changedVersions,
          changedSprints,
          changedDependencies,
          changedBaselines);
  }

  /**
   * Compares the previous full chart with a freshly built chart to record one version step. Rows
   * and dependencies are compared as id sets; a dependency whose id remains but whose object
   * differs counts as changed. Resources are compared through their settings maps and boards
   * through the sprint map keys plus DiffUtilKt.findChangedBoards. Fix versions are compared
   * through DiffUtilKt.calculateVersionsDiff. The current range, scheduling settings, config and
   * calendars are copied in unchanged.
   */
  @NotNull
  private VersionedGanttChartUpdate.GanttChartDiff diff(@NotNull DataVersion fromVersion,
                                                        @NotNull DataVersion toVersion,
                                                        @NotNull VersionedGanttChartUpdate.FullUpdate previous,
                                                        @NotNull GanttChart current,
                                                        @NotNull Map<ItemIdentity, ResourceSettings> settingsMap,
                                                        @NotNull LongObjMap<List<Sprint>> sprints,
                                                        @NotNull Set<FixVersion> versions,
                                                        GanttServiceProvider<GanttConfigDto, IssueInputParameters> serviceProvider,
                                                        Set<Long> updatedBaselines) {
    // Previous rows are the keys of the versioned bars, which getVersionedBars builds from
    // getAllBars and so include hidden bars.
    LongSet previousRows = previous.getBars().keySet();
    LongSet currentRows = current.collectAllRowIds();
    LongSet addedRows = IntegersUtilKt.difference(currentRows, previousRows);
    LongSet removedRows = IntegersUtilKt.difference(previousRows, currentRows);
    // Collectors.toMap throws IllegalStateException if two dependencies share an id.
    Map<BarDependencyId, BarDependency> previousDeps =
          previous.getDependencies().stream().collect(Collectors.toMap(BarDependency::getId, Function.identity()));
    Map<BarDependencyId, BarDependency> currentDeps =
          current.getDependencies().stream().collect(Collectors.toMap(BarDependency::getId, Function.identity()));
    Set<BarDependencyId> addedDependencyIds = Sets.difference(currentDeps.keySet(), previousDeps.keySet());
    Set<BarDependencyId> removedDependencyIds = Sets.difference(previousDeps.keySet(), currentDeps.keySet());
    Set<BarDependencyId> changedDependencyIds = current.getDependencies().stream()
          .filter(currentDep -> {
            BarDependency previousDep = previousDeps.get(currentDep.getId());
            return previousDep != null && !previousDep.equals(currentDep);
          })
          .map(BarDependency::getId)
          .collect(Collectors.toSet());

    Config<GanttConfigDto> config = serviceProvider.getConfig();
    SchedulingSettingsFactory schedulingSettingsFactory = serviceProvider.getSchedulingSettingsFactory();
    Map<Integer, SchedulingSettings> schedulingSettingsMap = Maps.newHashMap();
    config.mapSliceParams((sliceParams, index) ->
          schedulingSettingsMap.put(index, schedulingSettingsFactory.create(sliceParams)));

    WorkCalendar resourceCalendar = myWorkCalendarProvider.getCalendarOrFallback(config.getBase().getResourceCalendarId());

    Map<ItemIdentity, ResourceSettings> lastResourceSettings = previous.getResourceSettings();
    Set<ItemIdentity> addedResourceIds = Sets.difference(settingsMap.keySet(), lastResourceSettings.keySet());
    Set<ItemIdentity> removedResourceIds = Sets.difference(lastResourceSettings.keySet(), settingsMap.keySet());
    // Only resources present in both maps whose new settings are non-null and unequal count as
    // changed. A resource with identical settings is in neither the added nor the changed set.
    Set<ItemIdentity> changedResourceIds = Sets.filter(Sets.intersection(settingsMap.keySet(), lastResourceSettings.keySet()),
          itemId -> settingsMap.get(itemId) != null && !settingsMap.get(itemId).equals(lastResourceSettings.get(itemId)));

    final LongObjMap<List<Sprint>> previousSprints = previous.getSprints();
    final LongSet previousBoards = previousSprints.keySet();
    final LongSet currentBoards = sprints.keySet();
    final LongSet addedRapidViewIds = IntegersUtilKt.difference(currentBoards, previousBoards);
    final LongSet removedRapidViewIds = IntegersUtilKt.difference(previousBoards, currentBoards);
    final LongSet changedRapidViews = DiffUtilKt.findChangedBoards(previousSprints, sprints);

    final VersionsDiff versionDiff = DiffUtilKt.calculateVersionsDiff(previous.getVersions(), versions);

    return new VersionedGanttChartUpdate.GanttChartDiff(
          fromVersion, toVersion,
          addedRows,
          removedRows,
          addedDependencyIds,
          changedDependencyIds,
          removedDependencyIds,
          current.getRange(),
          schedulingSettingsMap,
          config.getBean(),
          current.getCalendar(),
          resourceCalendar,
          addedResourceIds,
          changedResourceIds,
          removedResourceIds,
          addedRapidViewIds,
          changedRapidViews,
          removedRapidViewIds,
          versionDiff.getAddedVersions(),
          versionDiff.getRemovedVersions(),
          versionDiff.getChangedVersions(),
          updatedBaselines
    );
  }

  /**
   * Returns the underlying bars of the versioned entries that match. Being a set, equal bars
   * collapse into one entry.
   */
  @NotNull
  private static Set<Either<HiddenBar, GanttBar>> filterBars(
        @NotNull LongObjMap<VersionedGanttBar> versionedBars,
        @NotNull Predicate<VersionedGanttBar> predicate) {
    return versionedBars.values().stream()
          .filter(predicate)
          .map(VersionedGanttBar::getBar)
          .collect(Collectors.toSet());
  }

  /**
   * Consumes the stream once and asks the scheduler for each board's sprints; an empty stream
   * gives an empty map.
   */
  @NotNull
  private LongObjMap<List<Sprint>> getSprintsForBoards(@NotNull LongStream boardsIds,
                                                       @NotNull GanttSprintScheduler sprintScheduler) {
    LongObjHppcOpenHashMap<List<Sprint>> res = new LongObjHppcOpenHashMap<>();

    boardsIds.forEach(boardId -> {
      res.put(boardId, sprintScheduler.scheduleSprints(boardId));
    });

    return res;
  }

  /**
   * Takes each distinct board id above zero from task bars. For example, task bars on boards 7, 7
   * and 0 give sprints for board 7 only.
   */
  @NotNull
  private LongObjMap<List<Sprint>> calculateSprintsForBars(@NotNull Collection<GanttBar> bars,
                                                           @NotNull GanttSprintScheduler sprintScheduler) {
    LongStream rapidViewIds = bars.stream()
          .filter(bar -> bar.getBarType() == BarType.TASK && bar.getRapidViewId() > 0)
          .mapToLong(GanttBar::getRapidViewId)
          .distinct();
    return getSprintsForBoards(rapidViewIds, sprintScheduler);
  }

  /**
   * Keys every bar, hidden or visible, by its row id; if two bars share a row id, the later one
   * replaces the earlier.
   */
  @NotNull
  private static LongObjMap<VersionedGanttBar> getVersionedBars(
        @NotNull Collection<Either<HiddenBar, GanttBar>> bars,
        @Nullable VersionedGanttChartUpdate.FullUpdate previousGantt,
        @NotNull DataVersion version,
        Map<ItemIdentity, ResourceSettings> resourceSettings) {
    LongObjHppcOpenHashMap<VersionedGanttBar> result = new LongObjHppcOpenHashMap<>();
    for (Either<HiddenBar, GanttBar> b : bars) {
      long rowId = GanttUtils.getRowId(b);
      result.put(rowId, getVersionedBar(rowId, b, previousGantt, version, resourceSettings));
    }
    return result;
  }

  /**
   * Reuses the previous VersionedGanttBar, with its older version, when both the bar and its
   * resource settings list are equal, so calculateUpdate does not resend it. Otherwise it stamps
   * the bar with the new version. Settings follow the order of the bar's assignment keys and skip
   * resources without settings; hidden bars get an empty list. List equality is order-sensitive,
   * so a different key order counts as a change.
   */
  @NotNull
  private static VersionedGanttBar getVersionedBar(long rowId,
                                                   @NotNull Either<HiddenBar, GanttBar> b,
                                                   @Nullable VersionedGanttChartUpdate.FullUpdate previousGantt,
                                                   @NotNull DataVersion version,
                                                   Map<ItemIdentity, ResourceSettings> resourceSettings) {
    List<ResourceSettings> barResourceSettingsList = Collections.emptyList();
    if (b.isRight()) {
      GanttBar bar = b.right();
      if (bar.getResourceAssignment() != null) {
        barResourceSettingsList = Lists.newArrayListWithCapacity(bar.getResourceAssignment().size());
        for (ItemIdentity resourceItemId : bar.getResourceAssignment().keySet()) {
          ResourceSettings barResourceSettings = resourceSettings.get(resourceItemId);
          if (barResourceSettings != null) {
            barResourceSettingsList.add(barResourceSettings);
          }
        }
      }
    }
    if (previousGantt != null) {
      VersionedGanttBar previousBar = previousGantt.getBars().get(rowId);
      if (previousBar != null && b.equals(previousBar.getBar()) && barResourceSettingsList.equals(previousBar.getResourceSettings())) {
        return previousBar;
      }
    }
    return new VersionedGanttBar(b, barResourceSettingsList, version);
  }

  /**
   * Returns a snapshot of the last chart's graph data for server-side consumers. With
   * tryInitialize and no chart yet, it first tries to calculate one. It then waits for the first
   * attempt, copies references to the cached graph, attributes and assignments under the read
   * lock, and builds a GanttGraph from them. Empty is returned when unlicensed or when no chart
   * exists.
   */
  @Override public Optional<GanttChartData<GanttConfigDto>> getLatest(boolean tryInitialize) throws InterruptedException {
    if (tryInitialize && myLastGanttChart == null) {
      Gantt gantt = getGantt();
      // The supplier runs only when unlicensed, so a non-null result here is always an empty
      // Optional.
      Optional<GanttChartData<GanttConfigDto>> emptyUpdate = updateOrEmpty(gantt, Optional::empty);
      if (emptyUpdate != null) {
        return emptyUpdate;
      }
    }
    myChartIsReady.await();
    // lockInterruptibly lets a caller waiting for the read lock be interrupted, matching the
    // method's InterruptedException.
    myChartUpdateLock.readLock().lockInterruptibly();
    GanttConfigDto configBean;
    BasicGraph basicGraph;
    Map<Long, GanttAttributes> attributes;
    Map<ItemIdentity, ResourceAllocation> allocation;
    Collection<GanttBar> bars;
    Map<GanttId, Map<ItemIdentity, Integer>> assignments;
    GanttGraph ganttGraph;
    try {
      if (!myLicensed || myLastGanttChart == null) {
        return Optional.empty();
      }
      assert myGantt != null;
      final ServerGanttServiceProvider serviceProvider = getServiceProvider(myGantt);
      configBean = serviceProvider.getConfig().getBean();
      VersionedGanttChartUpdate.FullUpdate lastGanttChart = Objects.requireNonNull(myLastGanttChart);
      basicGraph = myLastBasicGantt;
      attributes = myLastAttributes;
      // Each resource's allocation is taken from its settings in the last chart.
      allocation = lastGanttChart.getResourceSettings().entrySet().stream()
          .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getAllocation()));
      // Entries whose getBarOrNull is null are dropped from the returned bars.
      bars =
          lastGanttChart.getBars().values().stream().map(VersionedGanttBar::getBarOrNull).filter(Objects::nonNull)
              .collect(Collectors.toList());
      assignments = myLastAssignments;
      // Built while still holding the read lock, because getGanttGraph reads myGantt and
      // myLastAttributes.
      ganttGraph = getGanttGraph(basicGraph, assignments, serviceProvider);
    } finally {
      myChartUpdateLock.readLock().unlock();
    }
    assert attributes != null;
    assert assignments != null;
    assert basicGraph != null;
    return Optional.of(
        new GanttChartData<>(ganttGraph, basicGraph, configBean, attributes, allocation, bars, assignments));
  }

  /**
   * Runs a recalculation if no other thread is already doing one. It returns the supplier's value
   * only when the license check finds the app unlicensed. It returns null both after a
   * recalculation and when another thread held the lock, so callers then read the published state.
   * The latch is counted down in finally, so waiting readers are released even if calculation
   * throws.
   */
  @Nullable
  private <T> T updateOrEmpty(Gantt gantt, Supplier<T> emptyUpdateSupplier) {
    if (myCalculationLock.tryLock()) {
      try {
        // The license check and any reset happen under the write lock, so readers never see a
        // half-cleared state.
        myChartUpdateLock.writeLock().lock();
        try {
          updateLicensed();
          if (!myLicensed) {
            return emptyUpdateSupplier.get();
          }
        } finally {
          myChartUpdateLock.writeLock().unlock();
        }
        // The write lock is released by now; update takes it again only to publish.
        ForestSource forestSource = getForestSource(gantt);
        update(gantt, forestSource);
      } finally {
        myCalculationLock.unlock();
        myChartIsReady.countDown();
      }
    } else {
      return null;
    }
    return null;
  }

  /**
   * Builds the full GanttGraph from the cached basic graph and assignments, using new index,
   * scheduler and calendar objects for the current gantt. It needs myGantt set and reads
   * myLastAttributes, so callers hold the read lock.
   */
  @NotNull
  private GanttGraph getGanttGraph(BasicGraph basicGraph, Map<GanttId, Map<ItemIdentity, Integer>> assignments,
                                   @NotNull GanttServiceProvider<GanttConfigDto, ?> serviceProvider) {
    assert myGantt != null;
    DefaultsAwareResourceSettingsProvider resourceSettingsProvider = serviceProvider.getResourceSettingsProvider();
    TimelineAndAvailabilityIndexProviderImpl indexProvider = TimelineAndAvailabilityIndexProviderImpl.create(myGantt,
          resourceSettingsProvider);
    PrecisionManager precisionManager = serviceProvider.getPrecisionManager();
    IndexedWorkCalendarScheduler fallbackScheduler = new IndexedWorkCalendarScheduler(indexProvider.getFallback(),
          precisionManager, resourceSettingsProvider.getDefaultZone(), false);
    WorkCalendar calendar = myWorkCalendarProvider.getCalendarOrFallback(serviceProvider.getPresentationSettings().getWorkCalendarId());
    CalendarScheduler viewDurationMeasurer = CalendarScheduler.createZonedCalendarScheduler(resourceSettingsProvider.getDefaultZone(),
          precisionManager, calendar,
          indexProvider);
    return new GraphBuilder(indexProvider, getAssembly(myGantt), myLastAttributes, serviceProvider, fallbackScheduler,
          viewDurationMeasurer).build(basicGraph, assignments);
  }

  /**
   * For every enabled slice, gathers the configuration attribute specs plus the slice's
   * resourcesSpec and progressSpec attributes. It drops null, customfield and standard issue field
   * specs, and removes duplicates shared by several slices.
   */
  @NotNull
  private List<AttributeSpec<?>> getAttributeSpecs(Gantt gantt) {
    Config<GanttConfigDto> config = getServiceProvider(gantt).getConfig();
    return config.getSlices().stream()
          .map(Slice::getValue)
          .filter(SliceParams::getEnabled)
          .flatMap(sp ->
                Stream.concat(
                      GanttAttributeUtils.getConfigurationSpecs(config, sp, myEstimateProviderFactory),
                      Stream.of(
                            sp.getAttribute("resourcesSpec"),
                            sp.getAttribute("progressSpec")
                      )
                )
          )
          .filter(GanttChartSource::isObservableSpec)
          .distinct()
          .collect(Collectors.toList());
  }

  /**
   * Adds the newest diff and drops the oldest once the limit is passed. With a limit of 500, the
   * 501st diff evicts the first, and clients older than the oldest kept diff then get the full
   * chart.
   */
  private void appendDiff(VersionedGanttChartUpdate.GanttChartDiff diff) {
    myDiffs.add(diff);
    if (myDiffs.size() > maxVersionsToKeep) {
      myDiffs.removeFirst();
    }
  }

  /**
   * Used when no rows need recalculating. It compares the last chart's fix versions with the
   * current ones. If versions or baselines changed, it publishes a new version whose chart keeps
   * every bar and setting of the last one but carries the current fix versions, plus a diff
   * holding only those changes. Otherwise the version stays as it was.
   */
  private void recalculateOnVersionsUpdate(@NotNull final Gantt gantt,
                                           @NotNull final VersionedGanttChartUpdate.FullUpdate last,
                                           Set<Long> updatedBaselines) {
    final Set<FixVersion> previousVersions = last.getVersions();
    final Set<FixVersion> currentVersions = myFixVersionsProvider.getVersions(gantt);
    final VersionsDiff versionsDiff = DiffUtilKt.calculateVersionsDiff(previousVersions, currentVersions);
    // Computed before taking the lock. It equals the value myVersion is incremented to below,
    // because only the holder of the calculation lock changes myVersion.
    final DataVersion toVersion = myVersion.increment();
    VersionedGanttChartUpdate.GanttChartDiff diff = versionAndBaselinesBasedDiff(toVersion, versionsDiff, last, updatedBaselines);

    if (!diff.isEmpty()) {
      myChartUpdateLock.writeLock().lock();
      try {
        myVersion = myVersion.increment();
        myDiffs.add(diff);
        myLastGanttChart = new VersionedGanttChartUpdate.FullUpdate(
              myVersion,
              last.getBars(),
              last.getDependencies(),
              last.getRange(),
              last.getSchedulingSettings(),
              last.getResourceSettings(),
              last.getConfig(),
              last.getCalendar(),
              last.getResourceCalendar(),
              last.getSprints(),
              versionsDiff.isEmpty() ? last.getVersions() : currentVersions
        );
      } finally {
        myChartUpdateLock.writeLock().unlock();
      }
    }
  }

  /**
   * When neither fix versions nor baselines changed, returns an EmptyUpdate from the last version
   * to itself. Otherwise it returns an IncrementalUpdate whose row, bar, dependency, resource,
   * board and sprint parts are empty, carrying only the fix-version diff and the updated
   * baselines.
   */
  @NotNull
  private VersionedGanttChartUpdate.GanttChartDiff versionAndBaselinesBasedDiff(
        @NotNull final DataVersion version, @NotNull final VersionsDiff versionsDiff,
        @NotNull final VersionedGanttChartUpdate.FullUpdate last, @NotNull final Set<Long> updatedBaselines) {
    if (versionsDiff.isEmpty() && updatedBaselines.isEmpty()) {
      return new VersionedGanttChartUpdate.EmptyUpdate(
            last.getVersion(),
            last.getVersion(),
            last.getRange(),
            last.getSchedulingSettings(),
            last.getConfig(),
            last.getCalendar(),
            last.getResourceCalendar()
      );
    } else {
      return new VersionedGanttChartUpdate.IncrementalUpdate(
            last.getVersion(),
            version,
            Collections.emptySet(),
            LongSet.EMPTY,
            LongSet.EMPTY,
            Collections.emptySet(),
            Collections.emptySet(),
            Collections.emptySet(),
            last.getRange(),
            Collections.emptyMap(),
            last.getConfig(),
            last.getCalendar(),
            last.getResourceCalendar(),
            Collections.emptySet(),
            Collections.emptySet(),
            Collections.emptySet(),
            Collections.emptyMap(),
            LongSet.EMPTY,
            LongSet.EMPTY,
            LongSet.EMPTY,
            versionsDiff.getAddedVersions(),
            versionsDiff.getRemovedVersions(),
            versionsDiff.isEmpty() ? last.getVersions() : versionsDiff.getChangedVersions(),
            LongObjMap.EMPTY,
            Collections.emptyMap(),
            updatedBaselines
      );
    }
  }

  /**
   * Lock-free read of the volatile field. It may be null before the first calculation or after a
   * license flip.
   */
  @Nullable
  public VersionedGanttChartUpdate.FullUpdate getLastGanttChart() {
    return myLastGanttChart;
  }

  /**
   * A spec counts as observable when it exists and its id is neither the bare customfield id nor
   * one of KNOWN_ISSUE_FIELDS.
   */
  private static boolean isObservableSpec(@Nullable AttributeSpec<?> spec) {
    return spec != null &&
          !"customfield".equals(spec.getId()) &&
          !KNOWN_ISSUE_FIELDS.contains(spec.getId());
  }

  /**
   * Unchecked signal, thrown by getServiceProvider, that the gantt's configuration was not found.
   */
  static class ConfigNotFoundException extends RuntimeException {
    private static final long serialVersionUID = -3581006409549728183L;
  }
}
