/*
 * Runs resource leveling for a gantt and records its result as an undoable batch of gantt data
 * changes. Public entry points first pass an authentication and structure-permission check, then
 * do their work under a lock keyed by gantt id, so starting, stopping and inspecting leveling for
 * one gantt do not interleave. Active leveling state lives in levelingPropertyService, which is
 * shared by the request, stop and inspection paths and by the job. ResourceLevelingJob loads the
 * latest chart data, builds a scheduling context and a delays map, runs the TaskLeveler, and then
 * finishes under the same gantt lock on both success and failure. UndoableLevelingEffectControl
 * builds the straight and inverse gantt effects through lockedAction and stores the leveling
 * result when the observer reports it.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.effectbatch.EffectPair
import com.almworks.jira.structure.api.effectbatch.EffectService
import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.error.StructureRuntimeException
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.job.AbstractStructureJob
import com.almworks.jira.structure.api.job.StructureJobManager
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.pinger.Pinger
import com.almworks.jira.structure.api.statistics.StructureStatisticsRecorder
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent
import com.almworks.structure.commons.platform.Locker
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.gantt.InterruptionWatcher
import com.almworks.structure.gantt.SchedulingConstraint
import com.almworks.structure.gantt.action.GanttActionEffect
import com.almworks.structure.gantt.action.GanttActionService
import com.almworks.structure.gantt.action.data.AttributeChange
import com.almworks.structure.gantt.action.data.GanttEffect
import com.almworks.structure.gantt.action.data.GanttEffectContext
import com.almworks.structure.gantt.action.data.ResourceLevelingDataChange
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.assembly.GanttAssemblyProvider
import com.almworks.structure.gantt.attributes.GanttAttributes
import com.almworks.structure.gantt.calendar.ByPassingScheduler
import com.almworks.structure.gantt.calendar.index.IndexedWorkCalendarScheduler
import com.almworks.structure.gantt.calendar.index.TimelineAndAvailabilityIndexProviderImpl
import com.almworks.structure.gantt.config.GanttConfigBean
import com.almworks.structure.gantt.config.GanttConfigDto
import com.almworks.structure.gantt.config.GanttServiceProviderManager
import com.almworks.structure.gantt.estimate.storypoint.StoryPointValueRangeFactory
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.log.info
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.log.warn
import com.almworks.structure.gantt.perfstats.GanttLevelingObserver
import com.almworks.structure.gantt.perfstats.LevelingObserver
import com.almworks.structure.gantt.perfstats.LevelingObserverAdapter
import com.almworks.structure.gantt.scheduling.FallbackSchedulerEnabler
import com.almworks.structure.gantt.scheduling.GraphSchedulerFactoryImpl
import com.almworks.structure.gantt.scheduling.SchedulingConflictsService
import com.almworks.structure.gantt.scheduling.TimeAxis
import com.almworks.structure.gantt.services.GanttChartData
import com.almworks.structure.gantt.services.GanttService
import com.almworks.structure.gantt.services.ResolutionProvider
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.storage.id.GanttId
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.almworks.structure.gantt.util.left
import com.atlassian.jira.cluster.ClusterManager
import com.atlassian.jira.config.properties.ApplicationProperties
import com.atlassian.jira.issue.IssueInputParameters
import com.atlassian.jira.user.ApplicationUser

import java.util.HashMap
import java.util.Optional

import kotlinx.coroutines.runBlocking

/**
 * Implements both the public and internal leveling manager interfaces; many collaborators are
 * internal so the companion closure classes can reach them.
 */
class ResourceLevelingManagerImpl(
    internal val ganttServiceProviderManager: GanttServiceProviderManager<GanttConfigDto, Gantt, IssueInputParameters>,
    internal val ganttService: GanttService,
    internal val structureJobManager: StructureJobManager,
    internal val ganttDarkFeatures: GanttDarkFeatures,
    internal val schedulingConflictsService: SchedulingConflictsService,
    private val i18nProvider: I18nProvider,
    internal val pinger: Pinger,
    internal val pluginHelper: StructurePluginHelper,
    internal val levelingObserver: GanttLevelingObserver,
    private val structureManager: StructureManager,
    private val ganttAssemblyProvider: GanttAssemblyProvider,
    syncToolsFactory: SyncToolsFactory,
    clusterManager: ClusterManager,
    propertyService: ApplicationProperties,
    private val effectService: EffectService,
    internal val statisticsRecorder: StructureStatisticsRecorder
) : LifecycleAwareComponent(), ResourceLevelingManager, ResourceLevelingManagerInternal {

  /**
   * One factory instance shared by the scheduler factory of every leveling job this component
   * starts.
   */
  private val storyPointValueRangeFactory: StoryPointValueRangeFactory = StoryPointValueRangeFactory()

  /**
   * Store of active leveling entries, built from the cluster manager and application properties;
   * stop, inspection and startup cleanup all go through it.
   */
  internal val levelingPropertyService = LevelingPropertyService(clusterManager, propertyService)

  /**
   * Every locked() call goes through this locker keyed by gantt id, so work on the same gantt is
   * serialized.
   */
  private val locker: Locker<Long> = syncToolsFactory.getLocker("resourceLevelingGanttLocker", 10)

  /**
   * An unauthenticated caller, or one lacking the required structure permission, gets
   * PERMISSION_DENIED before any lock is taken.
   */
  override fun requestLeveling(
      gantt: Gantt,
      request: ResourceLevelingRequest,
      actionService: GanttActionService<AppliedEffectBatch>
  ): Result<LevelingResponse> {
    return checkPermissions(gantt.structureId) {
      val i18n = i18nProvider.forCurrentUser()
      // The non-null assertion depends on checkPermissions having already required an
      // authenticated user.
      pluginHelper.user!!.let { levelingUser ->
        val ganttId = gantt.id
        // The leveling start itself runs inside the gantt lock, and everything it needs is passed
        // to the closure.
        locked(
            ganttId,
            ResourceLevelingManagerImplRequestLevelingClosure1x1(
                this@ResourceLevelingManagerImpl, gantt, request, levelingUser, ganttId, i18n, actionService))
      }
    }
  }

  /**
   * Returns null when the action produced no batch. Otherwise it takes the first effect of the
   * stored batch as an EffectPair and the first change of both its effect and its inverse, giving
   * (straight store, inverse store). An empty list or a different runtime type makes this throw.
   */
  internal fun extractLevelingChanges(action: Result<AppliedEffectBatch>): Pair<ResourceLevelingDataChange.Store, ResourceLevelingDataChange.Store>? {
    val batch = action.result?.let { effectService.loadBatch(it.batchId) }
        ?: return null

    return batch.effects
        .first()
        .let { it as EffectPair }
        .let { straightEffect ->
          val straight = straightEffect.effect as GanttActionEffect
          val inverse = straightEffect.inverse as GanttActionEffect

          straight.changes
              .first()
              .let { value: AttributeChange -> value as ResourceLevelingDataChange.Store } to
              inverse.changes
                  .first()
                  .let { reverse: AttributeChange -> reverse as ResourceLevelingDataChange.Store }
        }
  }

  /**
   * Wraps the single leveling-delay store in one SequenceUpdate and applies it as a named batch,
   * so the undo entry shows the localized name and undo description.
   */
  internal fun invokeBatchLevelingAction(
      gantt: IGantt,
      change: ResourceLevelingDataChange.Store,
      actionService: GanttActionService<AppliedEffectBatch>
  ): Result<AppliedEffectBatch> {
    val i18n = i18nProvider.forCurrentUser()
    val ganttId = gantt.id
    val sequenceUpdates = listOf(SequenceUpdate.of(change))
    val name = i18n.getText("s.gantt.change.leveling-delay.batch")
    val description = i18n.getText("s.gantt.change.leveling-delay.batch.undo")
    return actionService.applyDataActions(ganttId, sequenceUpdates, name, description)
  }

  /**
   * Yields 0 when no latest chart data is present; otherwise it counts the tasks the request
   * selects in that data.
   */
  internal fun leveledTasksCount(
      request: ApplyResourceLevelingRequest,
      latestData: Optional<out GanttChartData<out GanttConfigBean>>
  ): Int =
      latestData
          .map { getTasksByRequest(request, it).size }
          .orElse(0)

  /**
   * Unauthenticated callers get an empty list without the property service being queried.
   */
  override fun getActiveLevelingInfos(): List<LevelingInfoBean> =
    when (pluginHelper.isAuthenticated) {
      true -> levelingPropertyService.getActiveLevelingInfos().map { LevelingInfoBean.from(it, pluginHelper) }
      false -> emptyList()
    }

  /**
   * A null active info does not block the stop, and only a present info that forbids stopping
   * returns access denied.
   */
  override fun stopLeveling(gantt: Gantt, nodeId: String, version: Long): Result<Boolean> {
    val levelingInfo = getActiveLevelingInfo(gantt)
    if (levelingInfo != null && !levelingInfo.isAllowedToStop) {
      return accessDenied()
    }

    val ganttId = gantt.id
    // stopIfActual returns a value only when the entry matching nodeId and version was stopped.
    // Statistics, the log entry and the onCanceled notification happen only then, and the result
    // is true exactly in that case.
    return locked(ganttId) {
      levelingPropertyService
          .stopIfActual(ganttId, nodeId, version)
          ?.also {
            statisticsRecorder.addTotalCountAsync("gantt.resourceLeveling.stop")
            logger.info(ResourceLevelingManagerImplStopLevelingClosure1x1(gantt, ganttId, nodeId, version))
            levelingObserver.onCanceled(it, StructureAuth.getUserKey())
          }
          .let { Result.success(it != null) }
    }
  }

  /**
   * Clears leveling entries held locally by this node when the component starts.
   */
  override fun startComponent() {
    levelingPropertyService.releaseLocals()
  }

  /**
   * Read under the gantt lock so it does not observe a start or stop in progress; returns null
   * when no leveling is recorded.
   */
  override fun getActiveLevelingInfo(gantt: Gantt): LevelingInfoBean? =
    locked(gantt.id) {
      levelingPropertyService
          .getLevelingInfo(gantt.id)
          ?.let { LevelingInfoBean.from(it, pluginHelper) }
    }

  // Runs the code while holding the lock of the given gantt
  internal fun <T> locked(ganttId: Long, code: () -> T): T = locker.withLock<T, RuntimeException>(ganttId) { code() }

  /**
   * Only builds the closure object; the code runs later, when the returned closure is invoked.
   */
  internal fun lockedAction(
      ganttId: Long,
      user: ApplicationUser,
      code: (GanttEffectContext) -> Unit
  ): ResourceLevelingManagerImplLockedActionClosure =
    ResourceLevelingManagerImplLockedActionClosure(this, ganttId, user, code)

  /**
   * The required level is ADMIN when the levelingRequiresControl dark feature is on and EDIT
   * otherwise. For example, with the feature off, a logged-in user with EDIT on the structure gets
   * true.
   */
  override fun isLevelingAccessible(structureId: Long): Boolean =
      pluginHelper.isAuthenticated &&
          structureManager.isAccessible(
              structureId,
              PermissionLevel.ADMIN.takeIf { ganttDarkFeatures.levelingRequiresControl } ?: PermissionLevel.EDIT)

  /**
   * Applies the same condition as isLevelingAccessible, and body is invoked only when it passes.
   */
  private fun <T> checkPermissions(structureId: Long, body: () -> Result<T>): Result<T> =
      when (pluginHelper.isAuthenticated &&
              structureManager.isAccessible(
                  structureId,
                  PermissionLevel.ADMIN.takeIf { ganttDarkFeatures.levelingRequiresControl }
                      ?: PermissionLevel.EDIT)) {
        true -> body()
        else -> accessDenied()
      }

  /**
   * Logs at debug level and returns a PERMISSION_DENIED failure with a message localized for the
   * current user.
   */
  private fun <T> accessDenied(): Result<T> {
    logger.debug(ResourceLevelingManagerImplAccessDeniedClosure)
    return Result.fail(Result.ErrorType.PERMISSION_DENIED,
      i18nProvider.forCurrentUser().getText("s.gantt.resourceLeveling.access-denied"))
  }

  /**
   * Observer that ties one leveling run to its undoable effect. The volatile fields make writes
   * from the leveling thread visible to threads that read them later.
   */
  inner class UndoableLevelingEffectControl(
      @Volatile internal var levelingInfo: LevelingInfo,
      internal val gantt: Gantt,
      internal val request: LevelingRequestWithUser<ApplyResourceLevelingRequest>,
      internal val progressReporter: Pinger.Pingable,
      internal val performLeveling: (LevelingInfo) -> Unit,
      internal val i18n: I18n,
      internal val actionService: GanttActionService<AppliedEffectBatch>
  ) : LevelingObserverAdapter() {

    /**
     * Stays null until onFinished reports the outcome of the run.
     */
    @Volatile internal var levelingResult: Result<AppliedEffectBatch>? = null

    internal val logger by logger()

    /**
     * Built through lockedAction, so applying the forward effect takes the same gantt lock as the
     * other leveling operations, on behalf of the requesting user.
     */
    fun straightAction(): GanttEffect =
        this@ResourceLevelingManagerImpl.lockedAction(
            gantt.id,
            request.user,
            ResourceLevelingManagerImplUndoableLevelingEffectControlStraightActionClosure(
                this@ResourceLevelingManagerImpl, this))

    /**
     * Mirrors straightAction: same gantt id, same user, same lock, with the inverse closure.
     */
    fun inverseAction(): GanttEffect =
        this@ResourceLevelingManagerImpl.lockedAction(
            gantt.id,
            request.user,
            ResourceLevelingManagerImplUndoableLevelingEffectControlInverseActionClosure(
                this, this@ResourceLevelingManagerImpl))

    /**
     * Only records the result; reading and acting on it is left to whoever holds this control.
     */
    override fun onFinished(info: LevelingInfo, result: Result<AppliedEffectBatch>) {
      levelingResult = result
    }
  }

  /**
   * Background job that runs one leveling request as the requesting user (see getUser).
   */
  inner class ResourceLevelingJob(
      private val ganttService: GanttService,
      private val requestWithUser: LevelingRequestWithUser<ApplyResourceLevelingRequest>,
      internal val gantt: Gantt,
      private val itemIdResolver: GanttItemIdResolver,
      private val leveler: TaskLeveler,
      internal val levelingPropertyService: LevelingPropertyService,
      internal val progressReporter: LevelingProgressReporterImpl,
      internal val levelingObserver: LevelingObserver,
      internal val levelingInfo: LevelingInfo,
      internal val actionService: GanttActionService<AppliedEffectBatch>
  ) : AbstractStructureJob() {

    override fun getUser(): ApplicationUser = requestWithUser.user

    /**
     * Flow: load the latest data, build the context and delays, start progress pinging, level the
     * graph, then finish under the gantt lock.
     */
    override fun doJob() {
      val levelingResult = try {
        @Suppress("BlockingMethodInNonBlockingContext")
        val ganttLatestResult = ganttService.getLatestData(gantt.id, true)
        // With no latest data the job logs a warning and returns early, so the final locked
        // closure below is not run.
        if (!ganttLatestResult.isPresent) {
          logger.warn(ResourceLevelingManagerImplResourceLevelingJobDoJobLevelingResultClosure(this))
          return
        }

        val chartData = ganttLatestResult.get()
        val levelingContext = createLevelingContext(itemIdResolver, chartData)
        val delaysMap = buildDelaysMap(chartData.attributes, itemIdResolver)
        // Progress pinging starts at the configured period before the long-running leveling step
        // begins.
        pinger.ping(progressReporter, ganttDarkFeatures.levelingProgressReportingPeriod)

        logger.info(ResourceLevelingManagerImplResourceLevelingJobDoJobLevelingResultClosure2(this))
        leveler.levelGraph(
            requestWithUser.request,
            chartData,
            delaysMap,
            levelingContext,
            ResourceLevelingManagerImplResourceLevelingJobDoJobLevelingResultClosure3(this, this@ResourceLevelingManagerImpl))
            .also { logger.info(ResourceLevelingManagerImplResourceLevelingJobDoJobLevelingResultClosure4x1(this)) }
      } catch (e: Exception) {
        // Any exception first runs the failure closure under the gantt lock, then is rethrown so
        // the job framework also sees the failure.
        locked(
            gantt.id,
            ResourceLevelingManagerImplResourceLevelingJobDoJobLevelingResultClosure5(this@ResourceLevelingManagerImpl, this))
        throw e
      }

      // Reached only after levelGraph returns normally; its result is handed to the completion
      // closure under the lock.
      locked(
          gantt.id,
          ResourceLevelingManagerImplResourceLevelingJobDoJobClosure(this@ResourceLevelingManagerImpl, this, levelingResult))
    }

    /**
     * Builds every scheduling collaborator from the gantt's service provider for one leveling run.
     */
    private fun createLevelingContext(itemIdResolver: GanttItemIdResolver, chartData: GanttChartData<*>): LevelingContext {
      try {
        val serviceProvider = ganttServiceProviderManager.getServiceProvider(gantt)
        val resourceSettingsProvider = serviceProvider.resourceSettingsProvider
        val indexesProvider = TimelineAndAvailabilityIndexProviderImpl.create(gantt, resourceSettingsProvider)
        // Forward time axis anchored at the gantt's start date.
        val constraint = SchedulingConstraint(TimeAxis.STRAIGHT, left(gantt.startDate))
        val maxCapacityResolver = serviceProvider.maxCapacityResolver
        val levelingPriorityProvider = serviceProvider.levelingPriorityProvider
        val levelingPriorityResolver = serviceProvider.levelingPriorityResolver
        // Fallback scheduler over the fallback index, using the provider's precision manager and
        // the default zone.
        val fallbackScheduler = IndexedWorkCalendarScheduler(
            indexesProvider.fallback,
            serviceProvider.precisionManager,
            resourceSettingsProvider.defaultZone,
            false)
        val fallbackEnabler = FallbackSchedulerEnabler(fallbackScheduler)
        val systemScheduler = ByPassingScheduler(resourceSettingsProvider.systemZone)
        // Blocks the job thread until the ignored conflicts are computed.
        val ignoredConflicts = runBlocking(
            block = ResourceLevelingManagerImplResourceLevelingJobCreateLevelingContextIgnoredConflictsClosure(
                this@ResourceLevelingManagerImpl, this))
        val ganttAssembly = ganttAssemblyProvider.get(gantt)
        // Rows absent from the chart attributes count as unresolved.
        val resolutionProvider = ResolutionProvider { rowId -> chartData.attributes[rowId]?.isResolved ?: false }
        // The component's check() is wired into the interruption watcher given to the scheduler
        // factory.
        val schedulerFactory = GraphSchedulerFactoryImpl(
            systemScheduler,
            ignoredConflicts,
            resolutionProvider,
            serviceProvider,
            storyPointValueRangeFactory,
            InterruptionWatcher(ganttDarkFeatures) { this@ResourceLevelingManagerImpl.check() })
        // indexesProvider fills two parameter positions of the context.
        return LevelingContext(
            schedulerFactory,
            resourceSettingsProvider,
            constraint,
            fallbackEnabler,
            indexesProvider,
            itemIdResolver,
            indexesProvider,
            maxCapacityResolver,
            levelingPriorityProvider,
            levelingPriorityResolver,
            resolutionProvider)
      } catch (e: StructureException) {
        // Rethrown unchecked so it passes through doJob's catch, which runs the failure closure
        // and rethrows it.
        throw StructureRuntimeException(e)
      }
    }
  }

  /**
   * Keeps only positive leveling delays, keyed by gantt item id. For example, rows {1: 3, 2: 0, 3:
   * null} yield a map holding only row 1's id mapped to 3. Rows that resolve to the same gantt id
   * keep the last value seen.
   */
  private fun buildDelaysMap(
      attributes: Map<Long, GanttAttributes>,
      itemIdResolver: GanttItemIdResolver
  ): Map<GanttId, Long> {
    // Presized to the attribute count, which is the largest size the map can reach.
    val result = HashMap<GanttId, Long>(attributes.size)
    attributes.forEach { (id, attrs) ->
      val ganttId = itemIdResolver.toGanttItem(id)
      val levelingDelay = attrs.levelingDelay
      if (levelingDelay != null && levelingDelay > 0) {
        result[ganttId] = levelingDelay
      }
    }
    return result
  }

  companion object {

    /**
     * Shared logger for the outer class's methods.
     */
    val logger by logger()
  }
}
