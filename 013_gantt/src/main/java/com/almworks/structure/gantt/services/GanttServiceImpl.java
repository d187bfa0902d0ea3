package com.almworks.structure.gantt.services;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.i18n.I18nProvider;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.gantt.GanttBuilder;
import com.almworks.structure.gantt.GanttIdFactory;
import com.almworks.structure.gantt.assembly.GanttAssemblyProvider;
import com.almworks.structure.gantt.attributes.AttributeChangeTrackerFactory;
import com.almworks.structure.gantt.calendar.WorkCalendarProvider;
import com.almworks.structure.gantt.config.GanttConfigDto;
import com.almworks.structure.gantt.config.ServerGanttServiceProviderManager;
import com.almworks.structure.gantt.estimate.EstimateProviderFactory;
import com.almworks.structure.gantt.exception.GanttException;
import com.almworks.structure.gantt.forest.GanttForestProvider;
import com.almworks.structure.gantt.gantt.Gantt;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.license.GanttLicenseManager;
import com.almworks.structure.gantt.perfstats.UpdateObserver;
import com.almworks.structure.gantt.rest.data.config.GanttPermissionLevel;
import com.almworks.structure.gantt.scheduling.SchedulingConflictsService;
import com.almworks.structure.gantt.util.GanttAuthHelper;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

/**
 * One chart source a gantt, made on first use with the gantt's service provider; each caller gets the chart
 * filtered for the current user, with the user's permission on the gantt's structure.
 */
public class GanttServiceImpl implements GanttService {
  /** Pause between two looks at a chart that has no newer version yet. */
  private static final long POLL_PAUSE_MILLIS = 200;

  /**
   * One source for each gantt id, made on first use and dropped when the gantt is no longer found.
   */
  private final ConcurrentMap<Long, SecuredGanttChartSource> mySources = new ConcurrentHashMap<>();
  /**
   * Threads are made as needed and idle ones are reclaimed. They are daemon threads, so a pending
   * calculation does not hold up JVM shutdown.
   */
  private final ExecutorService myExecutor = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "Gantt chart calculation");
    thread.setDaemon(true);
    return thread;
  });

  private final GanttForestProvider myForestProvider;
  private final ServerGanttServiceProviderManager myServiceProviderManager;
  private final GanttBuilder myGanttBuilder;
  private final ItemTracker myItemTracker;
  private final ForestService myForestService;
  private final GanttManager myGanttManager;
  private final SchedulingConflictsService myConflictsService;
  private final UpdateObserver myUpdateObserver;
  private final WorkCalendarProvider myWorkCalendarProvider;
  private final GanttAuthHelper myGanttAuthHelper;
  private final GanttAssemblyProvider myGanttAssemblyProvider;
  private final GanttLicenseManager myLicenseManager;
  private final GanttIdFactory myIdFactory;
  private final AttributeChangeTrackerFactory myAttributeChangeTrackerFactory;
  private final EstimateProviderFactory<IssueInputParameters> myEstimateProviderFactory;
  private final RowsInfoCollectorFactory myRowsInfoCollectorFactory;
  private final BasicGraphService myBasicGraphService;
  private final FixVersionsProvider myFixVersionsProvider;
  private final ForestAccessCache myForestAccessCache;
  private final GreenHopperIntegration myJiraAgile;
  private final ProjectManager myProjectManager;
  private final PermissionManager myPermissionManager;
  private final PermissionService myPermissionService;
  private final I18nProvider myI18nProvider;

  public GanttServiceImpl(GanttForestProvider forestProvider,
                          ServerGanttServiceProviderManager serviceProviderManager,
                          GanttBuilder ganttBuilder,
                          ItemTracker itemTracker,
                          ForestService forestService,
                          GanttManager ganttManager,
                          SchedulingConflictsService conflictsService,
                          UpdateObserver updateObserver,
                          WorkCalendarProvider workCalendarProvider,
                          GanttAuthHelper ganttAuthHelper,
                          GanttAssemblyProvider ganttAssemblyProvider,
                          GanttLicenseManager licenseManager,
                          GanttIdFactory idFactory,
                          AttributeChangeTrackerFactory attributeChangeTrackerFactory,
                          EstimateProviderFactory<IssueInputParameters> estimateProviderFactory,
                          RowsInfoCollectorFactory rowsInfoCollectorFactory,
                          BasicGraphService basicGraphService,
                          FixVersionsProvider fixVersionsProvider,
                          ForestAccessCache forestAccessCache,
                          GreenHopperIntegration jiraAgile,
                          ProjectManager projectManager,
                          PermissionManager permissionManager,
                          PermissionService permissionService,
                          I18nProvider i18nProvider) {
    myForestProvider = forestProvider;
    myServiceProviderManager = serviceProviderManager;
    myGanttBuilder = ganttBuilder;
    myItemTracker = itemTracker;
    myForestService = forestService;
    myGanttManager = ganttManager;
    myConflictsService = conflictsService;
    myUpdateObserver = updateObserver;
    myWorkCalendarProvider = workCalendarProvider;
    myGanttAuthHelper = ganttAuthHelper;
    myGanttAssemblyProvider = ganttAssemblyProvider;
    myLicenseManager = licenseManager;
    myIdFactory = idFactory;
    myAttributeChangeTrackerFactory = attributeChangeTrackerFactory;
    myEstimateProviderFactory = estimateProviderFactory;
    myRowsInfoCollectorFactory = rowsInfoCollectorFactory;
    myBasicGraphService = basicGraphService;
    myFixVersionsProvider = fixVersionsProvider;
    myForestAccessCache = forestAccessCache;
    myJiraAgile = jiraAgile;
    myProjectManager = projectManager;
    myPermissionManager = permissionManager;
    myPermissionService = permissionService;
    myI18nProvider = i18nProvider;
  }

  @NotNull
  @Override
  public Result<UpdateWithPermissions> getGanttChart(long ganttId, @NotNull DataVersion fromVersion) throws GanttException {
    Optional<Gantt> gantt = myGanttManager.getGantt(ganttId);
    if (!gantt.isPresent()) {
      // The gantt is gone, so its source goes too and its chart is not kept.
      mySources.remove(ganttId);
      return Result.fail(Result.ErrorType.GANTT_NOT_FOUND, myI18nProvider.forCurrentUser().getText("s.gantt.gantt.notfound", ganttId));
    }
    GanttPermissionLevel permission = myPermissionService.getPermissionLevel(gantt.get().getStructureId());
    // This is checked before getSource, so a user without access never makes a source or starts a
    // calculation.
    if (permission == GanttPermissionLevel.NONE) {
      return Result.fail(Result.ErrorType.GANTT_NOT_ACCESSIBLE,
        myI18nProvider.forCurrentUser().getText("s.gantt.gantt.not-accessible", ganttId));
    }
    VersionedGanttChartUpdate update = getSource(ganttId).getUpdate(fromVersion);
    return Result.success(new UpdateWithPermissions(gantt.get(), update, permission, myPermissionService.getUserPermissions()));
  }

  /**
   * The chart is calculated on another thread, as the current user; an update that is empty (the chart has no
   * version newer than {@code fromVersion}) is asked again until one is newer or the time is up, then the empty
   * update is the answer. A calculation still running when the time is up: {@code UPDATE_TIMEOUT}.
   */
  @NotNull
  @Override
  public Result<UpdateWithPermissions> tryGetGanttChart(long ganttId, @NotNull DataVersion fromVersion, Duration timeout)
    throws GanttException
  {
    // nanoTime is monotonic. The deadline is compared as a difference with the current time, so
    // the check stays right even if the values wrap.
    long deadline = System.nanoTime() + timeout.toNanos();
    // These are read on the calling thread, and the pool thread runs the task as this user with
    // the same security override.
    ApplicationUser user = StructureAuth.getUser();
    boolean overrideSecurity = StructureAuth.isSecurityOverridden();
    while (true) {
      // A new task is submitted each round. A task still running after a timeout is not cancelled
      // and finishes on the pool.
      Future<Result<UpdateWithPermissions>> future = myExecutor.submit(() ->
        StructureAuth.sudo(user, overrideSecurity, () -> getGanttChart(ganttId, fromVersion)));
      Result<UpdateWithPermissions> result;
      try {
        // The wait is never negative. With no time left, the task must already be done or the
        // result is a timeout.
        result = future.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
      } catch (TimeoutException e) {
        return Result.fail(Result.ErrorType.UPDATE_TIMEOUT,
          myI18nProvider.forCurrentUser().getText("s.gantt.chart.update-timeout", ganttId));
      } catch (InterruptedException e) {
        // Keep the interrupt flag for the caller.
        Thread.currentThread().interrupt();
        throw new GanttException("Interrupted while the chart of gantt " + ganttId + " was calculated", e, null);
      } catch (ExecutionException e) {
        Throwable cause = e.getCause();
        // Causes are unwrapped, so callers see what getGanttChart throws. Other checked causes and
        // errors are wrapped.
        if (cause instanceof GanttException) throw (GanttException) cause;
        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
        throw new GanttException("Cannot calculate the chart of gantt " + ganttId, cause, null);
      }
      // Stop on a failure, on a non-empty update, or when less than one pause is left. With a 500
      // ms timeout, it asks at about 0, 200 and 400 ms, then returns the empty update.
      if (!result.isValid() || !result.getResult().getUpdate().isEmpty()
        || deadline - System.nanoTime() < TimeUnit.MILLISECONDS.toNanos(POLL_PAUSE_MILLIS))
      {
        return result;
      }
      try {
        Thread.sleep(POLL_PAUSE_MILLIS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // An interrupt during the pause ends polling with the last empty update, with the flag
        // kept, rather than with an exception.
        return result;
      }
    }
  }

  @NotNull
  @Override
  public Optional<GanttChartData<GanttConfigDto>> getLatestData(long ganttId, boolean tryInitialize)
    throws GanttException, InterruptedException
  {
    // Unlike getGanttChart, a missing gantt is thrown here, and no permission is checked.
    if (!myGanttManager.getGantt(ganttId).isPresent()) {
      mySources.remove(ganttId);
      throw new GanttNotFoundException(ganttId);
    }
    return getSource(ganttId).getLatest(tryInitialize);
  }

  @NotNull
  @Override
  public Result<UpdateWithPermissions> getLatestChart(long ganttId) throws GanttException {
    // DataVersion.ZERO assumes the client holds nothing yet.
    return getGanttChart(ganttId, DataVersion.ZERO);
  }

  @NotNull
  private SecuredGanttChartSource getSource(long ganttId) {
    // computeIfAbsent makes at most one source for a gantt id at a time, even under concurrent
    // calls. The chart source is wrapped so its output is filtered for the user.
    return mySources.computeIfAbsent(ganttId, id -> new SecuredGanttChartSource(myForestAccessCache,
      new GanttChartSource(id, myForestProvider, myServiceProviderManager, myGanttBuilder, myItemTracker,
        myForestService, myGanttManager, myConflictsService, myUpdateObserver, myWorkCalendarProvider,
        myGanttAuthHelper, myGanttAssemblyProvider, myLicenseManager, myIdFactory, myAttributeChangeTrackerFactory,
        myEstimateProviderFactory, myRowsInfoCollectorFactory, myBasicGraphService, myFixVersionsProvider),
      myJiraAgile, myProjectManager, myPermissionManager));
  }
}
