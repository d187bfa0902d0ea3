/*
 * Wraps a GanttChartSource and trims each chart update to what the current user may see. It drops
 * rows hidden by the forest access cache and dependencies unless both ends are visible. It also
 * drops sprint boards the user cannot see through Jira Agile, and fix versions whose project the
 * user cannot browse. Full updates are filtered outright. For incremental updates, every row the
 * update touches is gathered for a single visibility query. Changed bars and changed fix versions
 * that fail the check are turned into removals so the client's snapshot drops them. Empty updates
 * pass through untouched, and the version and latest-data accessors delegate without filtering.
 */
package com.almworks.structure.gantt.services;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.pull.VersionedDataSource;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.Sprint;
import com.almworks.structure.gantt.BarDependency;
import com.almworks.structure.gantt.GanttBar;
import com.almworks.structure.gantt.GanttUtils;
import com.almworks.structure.gantt.HiddenBar;
import com.almworks.structure.gantt.config.GanttConfigDto;
import com.almworks.structure.gantt.links.BarDependencyId;
import com.almworks.structure.gantt.FixVersion;
import com.almworks.structure.gantt.util.Either;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecuredGanttChartSource
    implements VersionedDataSource<VersionedGanttChartUpdate>, GanttChartDataProvider<GanttConfigDto> {

  private static final Logger logger = LoggerFactory.getLogger(SecuredGanttChartSource.class);

  /**
   * Source of unfiltered updates; every result is filtered before being returned, except through
   * getCurrentVersion and getLatest.
   */
  @NotNull
  private final GanttChartSource myGanttChartSource;
  /**
   * Answers, in one bulk call, which of a set of rows the user cannot see.
   */
  @NotNull
  private final ForestAccessCache myForestAccessCache;
  /**
   * Used only to drop Agile boards (rapid views) the user cannot see, together with their sprints.
   */
  @NotNull
  private final GreenHopperIntegration myJiraAgile;
  @NotNull
  private final ProjectManager myProjectManager;
  @NotNull
  private final PermissionManager myPermissionManager;

  public SecuredGanttChartSource(@NotNull final ForestAccessCache forestAccessCache,
      @NotNull final GanttChartSource ganttChartSource,
      @NotNull final GreenHopperIntegration jiraAgile,
      @NotNull final ProjectManager projectManager,
      @NotNull final PermissionManager permissionManager) {

    this.myGanttChartSource = ganttChartSource;
    this.myForestAccessCache = forestAccessCache;
    this.myJiraAgile = jiraAgile;
    this.myProjectManager = projectManager;
    this.myPermissionManager = permissionManager;
  }

  @Override
  @NotNull
  public VersionedGanttChartUpdate getUpdate(@NotNull DataVersion fromVersion) {
    return filterUpdate(myGanttChartSource.getUpdate(fromVersion));
  }

  /**
   * Returns null when the wrapped source has no full chart yet. Otherwise it filters that chart
   * for the user from StructureAuth at call time.
   */
  @Nullable
  public VersionedGanttChartUpdate getLatestUpdated() {
    VersionedGanttChartUpdate.FullUpdate lastGanttChart = myGanttChartSource.getLastGanttChart();
    return lastGanttChart != null ? filterFullUpdate(lastGanttChart, StructureAuth.getUser()) : null;
  }

  @NotNull
  private VersionedGanttChartUpdate filterUpdate(@NotNull VersionedGanttChartUpdate unfilteredUpdate) {
    // Empty updates return before the user lookup, since there is nothing to filter.
    if (unfilteredUpdate.isEmpty()) return unfilteredUpdate;
    final ApplicationUser user = StructureAuth.getUser();

    if (unfilteredUpdate.isFull()) {
      return filterFullUpdate((VersionedGanttChartUpdate.FullUpdate) unfilteredUpdate, user);
    }
    if (unfilteredUpdate.isIncremental()) {
      return filterIncrementalUpdate((VersionedGanttChartUpdate.IncrementalUpdate) unfilteredUpdate, user);
    }
    // Reached only for an update that reports itself as neither empty, full nor incremental.
    throw new IllegalArgumentException(String.format("Unknown update type: %s", unfilteredUpdate.getClass().getSimpleName()));
  }

  @NotNull
  private VersionedGanttChartUpdate filterIncrementalUpdate(
          @NotNull VersionedGanttChartUpdate.IncrementalUpdate update,
          @Nullable ApplicationUser user
  ) {

    // Capacity hint: each dependency id adds two rows, its source and its target. Example: 3 added
    // rows, 2 changed bars, 1 added and 0 changed dependencies give 3 + 2 + 2 = 7. Duplicates make
    // the real set smaller.
    final int rowsCount = update.getAddedRows().size()
            + update.getChangedBars().size()
            + 2 * update.getAddedDependencyIds().size()
            + 2 * update.getChangedDependencyIds().size();

    final LongOpenHashSet allRows = LongOpenHashSet.createForAdd(rowsCount);

    for (Either<HiddenBar, GanttBar> ganttBar : update.getChangedBars()) {
      allRows.add(GanttUtils.getRowId(ganttBar));
    }

    for (LongIterator rowIterator : update.getAddedRows()) {
      allRows.add(rowIterator.value());
    }

    for (BarDependencyId dependencyId : update.getAddedDependencyIds()) {
      allRows.add(dependencyId.getTargetRow());
      allRows.add(dependencyId.getSourceRow());
    }

    for (BarDependencyId dependencyId : update.getChangedDependencyIds()) {
      allRows.add(dependencyId.getTargetRow());
      allRows.add(dependencyId.getSourceRow());
    }

    // All rows referenced by the update are checked in one access-cache query; each filter below
    // reuses the result.
    final VisibleRowFilter visibleRowsFilter = getVisibleRowsFilter(allRows, user);

    // One instance per update, so each project's permission is looked up at most once here.
    final FixVersionsFilter fixVersionsFilter = new FixVersionsFilter(user);

    // A dependency id survives only if both its source and target rows are visible.
    final Set<BarDependencyId> filteredAddedDependencyIds = visibleRowsFilter.filterDependencyIds(update.getAddedDependencyIds());
    final Set<BarDependencyId> filteredChangedDependencyIds = visibleRowsFilter.filterDependencyIds(update.getChangedDependencyIds());

    // Keeps details only for dependencies whose ids survived in the added or changed sets. Guava's
    // filterKeys returns a view over the original map.
    final Map<BarDependencyId, BarDependency> filteredChangedDependencies = Maps.filterKeys(
            update.getChangedDependencies(),
            dependencyId ->
                filteredAddedDependencyIds.contains(dependencyId)
                || filteredChangedDependencyIds.contains(dependencyId)

    );

    final Set<Either<HiddenBar, GanttBar>> filteredChangedBars = visibleRowsFilter.filter(update.getChangedBars());
    // Invisible added rows are simply omitted; unlike changed bars, they are not added to the
    // removed rows.
    final LongSet filteredAddedRows = visibleRowsFilter.filter(update.getAddedRows());
    final LongOpenHashSet newRemovedRows = LongOpenHashSet.createFrom(update.getRemovedRows());
    // rows whose changed bars are filtered out must be removed from the snapshot
    for (Either<HiddenBar, GanttBar> ganttBar : Sets.difference(update.getChangedBars(), filteredChangedBars)) {
      newRemovedRows.add(GanttUtils.getRowId(ganttBar));
    }
    final LongObjMap<List<Sprint>> filteredChangedSprints = filterBoards(update.getChangedSprints(), user);

    final Set<FixVersion> filteredAddedFixVersions = fixVersionsFilter.filter(update.getAddedVersions());
    final Set<FixVersion> filteredChangedFixVersions = fixVersionsFilter.filter(update.getChangedVersions());
    // Changed fix versions the user lost access to become removals.
    final Set<FixVersion> newRemovedFixVersions = collectRemovedFixVersions(filteredChangedFixVersions, update);

    // Removed dependency ids, resources, boards and baselines are passed through unchanged.
    return new VersionedGanttChartUpdate.IncrementalUpdate(
            update.getFromVersion(),
            update.getVersion(),
            filteredChangedBars,
            filteredAddedRows,
            newRemovedRows,
            filteredAddedDependencyIds,
            filteredChangedDependencyIds,
            update.getRemovedDependencyIds(),
            update.getRange(),
            update.getSchedulingSettings(),
            update.getConfig(),
            update.getCalendar(),
            update.getResourceCalendar(),
            update.getAddedResourceIds(),
            update.getChangedResourceIds(),
            update.getRemovedResourceIds(),
            update.getChangedResourceSettings(),
            update.getAddedBoards(),
            update.getChangedBoards(),
            update.getRemovedBoards(),
        filteredAddedFixVersions,
        newRemovedFixVersions,
        filteredChangedFixVersions,
        filteredChangedSprints,
        filteredChangedDependencies,
        update.getChangedBaselines()
    );
  }

  @NotNull
  private VersionedGanttChartUpdate filterFullUpdate(
      @NotNull VersionedGanttChartUpdate.FullUpdate fullUpdate,
      @Nullable ApplicationUser user
  ) {

    // The visibility check runs over exactly the row ids that key the bar map.
    final VisibleRowFilter visibleRowsFilter = getVisibleRowsFilter(fullUpdate.getBars().keySet(), user);

    final FixVersionsFilter fixVersionsFilter = new FixVersionsFilter(user);


    final LongObjMap<VersionedGanttBar> filteredBars = visibleRowsFilter.filter(fullUpdate.getBars());
    final Set<BarDependency> filteredDependencies = visibleRowsFilter.filterDependencies(fullUpdate.getDependencies());
    final LongObjMap<List<Sprint>> filteredBoards = filterBoards(fullUpdate.getSprints(), user);
    final Set<FixVersion> filteredFixVersions = fixVersionsFilter.filter(fullUpdate.getVersions());

    return new VersionedGanttChartUpdate.FullUpdate(
        fullUpdate.getVersion(),
        filteredBars,
        filteredDependencies,
        fullUpdate.getRange(),
        fullUpdate.getSchedulingSettings(),
        fullUpdate.getResourceSettings(),
        fullUpdate.getConfig(),
        fullUpdate.getCalendar(),
        fullUpdate.getResourceCalendar(),
            filteredBoards,
        filteredFixVersions
    );
  }

  @NotNull
  private VisibleRowFilter getVisibleRowsFilter(
          @NotNull LongSizedIterable inputRows,
          @Nullable ApplicationUser user
  ) {
    // Sized to the input because visible rows are always a subset of it.
    final VisibleRowFilter visibleRowFilter = new VisibleRowFilter(inputRows.size());

    final LongSet invisibleRows = myForestAccessCache.getInvisibleRows(inputRows, user);

    for (LongIterator inputRow : inputRows) {
      final long row = inputRow.value();
      if (!invisibleRows.contains(row)) {
        visibleRowFilter.addVisibleRow(row);
      }

    }
    return visibleRowFilter;
  }

  @NotNull
  private LongObjMap<List<Sprint>> filterBoards(
          @NotNull LongObjMap<List<Sprint>> sprints,
          @Nullable ApplicationUser user
  ) {
    // An empty map is returned as is, without calling Jira Agile.
    if (sprints.isEmpty())
      return sprints;
    final LongSet boardIds = sprints.keySet();
    final LongSet visibleBoardIds = myJiraAgile.filterInvisibleRapidViews(user, boardIds);
    // If every board is visible, the original map is returned. Otherwise only visible board ids
    // are kept; for example, 3 boards with 2 visible give a 2-entry map.
    return visibleBoardIds.size() == boardIds.size()
            ? sprints
            : GanttUtils.filterLongKeys(sprints, visibleBoardIds::contains);
  }

  @NotNull
  private Set<FixVersion> collectRemovedFixVersions (
      @NotNull Set<FixVersion> filteredChangedFixVersions,
      @NotNull VersionedGanttChartUpdate.IncrementalUpdate update
  ) {
    final Set<FixVersion> removedFixVersions = update.getRemovedVersions();
    final Set<FixVersion> changedFixVersions = update.getChangedVersions();

    // The filtered set is a subset of the changed set, so equal sizes mean nothing was dropped and
    // the original removed set is reused.
    if (filteredChangedFixVersions.size() == changedFixVersions.size()) {
      return removedFixVersions;
    }

    // Example: changed {A, B, C} filtered to {A, C} adds B to a new set holding the original
    // removals, leaving the update's own set untouched.
    final Set<FixVersion> newRemovedFixVersions = Sets.newHashSet(removedFixVersions);
    newRemovedFixVersions.addAll(Sets.difference(changedFixVersions, filteredChangedFixVersions));
    return newRemovedFixVersions;
  }

  /**
   * An inner class so it can reach the project and permission managers. It memoizes one answer per
   * project id for the life of the instance.
   */
  private class FixVersionsFilter {
    private final ApplicationUser myUser;
    private final HashMap<Long, Boolean> myProjectAccessCache = Maps.newHashMap();

    FixVersionsFilter(@Nullable ApplicationUser user) {
      myUser = user;
    }

    @NotNull
    Set<FixVersion> filter(@NotNull Set<FixVersion> fixVersions) {
      if (fixVersions.isEmpty())
        return fixVersions;
      return fixVersions.stream().filter(this::isFixVersionAccessible).collect(Collectors.toSet());
    }

    private boolean isFixVersionAccessible(@NotNull FixVersion fixVersion) {
      // computeIfAbsent stores the answer for each project id, so every later version of the same
      // project reuses it.
      return myProjectAccessCache.computeIfAbsent(fixVersion.getProjectId(), this::isProjectAccessible);
    }

    private boolean isProjectAccessible(@NotNull Long projectId) {
      final Project project = loadProject(projectId);
      // A project that cannot be loaded counts as inaccessible, so its fix versions are dropped.
      return project != null
              && myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, myUser);
    }

    @Nullable
    private Project loadProject(@NotNull Long projectId) {
      try {
        return myProjectManager.getProjectObj(projectId);
      } catch (DataAccessException e) {
        logger.warn("Cannot access project #" + projectId, e);
        return null;
      }
    }
  }

  /**
   * Holds the visible row ids for one update and applies them to bars, rows and dependencies
   * alike.
   */
  private static class VisibleRowFilter {
    private final LongOpenHashSet myVisibleRows;

    private VisibleRowFilter(int count) {
      myVisibleRows = LongOpenHashSet.createForAdd(count);
    }

    void addVisibleRow(long rowId) {
      myVisibleRows.add(rowId);
    }

    @NotNull
    <T> LongObjMap<T> filter(@NotNull LongObjMap<T> bars) {
      // Entry values are kept as they are; only entries whose row id is not visible are left out.
      final LongObjHppcOpenHashMap<T> filteredBars = LongObjHppcOpenHashMap.createForAdd(bars.size());

      for (LongObjIterator<T> entry : bars.iterator()) {
        long row = entry.left();
        if (myVisibleRows.contains(row)) {
          filteredBars.add(row, entry.right());
        }
      }

      return filteredBars;
    }

    @NotNull
    Set<BarDependencyId> filterDependencyIds(@NotNull Set<BarDependencyId> dependencies) {
      return dependencies.stream()
              .filter(it -> myVisibleRows.contains(it.getSourceRow())
                      && myVisibleRows.contains(it.getTargetRow()))
              .collect(Collectors.toSet());
    }

    @NotNull
    Set<BarDependency> filterDependencies(@NotNull Set<BarDependency> dependencies) {
      return dependencies.stream()
              .filter(it -> myVisibleRows.contains(it.getSourceRow())
                      && myVisibleRows.contains(it.getTargetRow()))
              .collect(Collectors.toSet());
    }

    @NotNull
    Set<Either<HiddenBar, GanttBar>> filter(@NotNull Set<Either<HiddenBar, GanttBar>> bars) {
      // GanttUtils.getRowId takes the row id from either side of the Either, so hidden and shown
      // bars are filtered the same way.
      return bars.stream()
              .filter(it -> myVisibleRows.contains(GanttUtils.getRowId(it)))
              .collect(Collectors.toSet());
    }

    @NotNull
    LongSet filter(@NotNull LongSet rows) {
      final LongOpenHashSet filtered = LongOpenHashSet.createForAdd(rows.size());
      for (LongIterator rowIterator : rows) {
        final long row = rowIterator.value();
        if (myVisibleRows.contains(row)) {
          filtered.add(row);
        }
      }
      return filtered;
    }
  }

  /**
   * Delegates directly; filtering does not change the version.
   */
  @NotNull
  public DataVersion getCurrentVersion() {
    return myGanttChartSource.getCurrentVersion();
  }

    /**
     * Delegates to the wrapped source without any per-user filtering.
     */
    public Optional<GanttChartData<GanttConfigDto>> getLatest(
        boolean tryInitialize) throws InterruptedException
    {
        return myGanttChartSource.getLatest(tryInitialize);
    }
}
