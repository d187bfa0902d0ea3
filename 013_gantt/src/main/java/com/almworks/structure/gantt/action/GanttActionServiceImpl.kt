/*
 * Turns edits on a Gantt chart into attribute changes, applies them and records them as an
 * undoable effect batch. applyUserActions checks edit access, asks a handler for each user action
 * to produce a SequenceUpdate, then passes all updates to applyDataActions. applyDataActions
 * flattens the updates into ordered AttributeChange objects and applies them one by one through
 * per-change handlers inside a ServerAttributeChangeContext. It collects each change's backward
 * change so that a failure can be rolled back in reverse order. On success the effects recorded in
 * the context and the remaining forward and backward changes become one recorded EffectBatch. For
 * sandbox gantts a history item is written as well, and known exceptions are mapped to failed
 * Result values.
 */
package com.almworks.structure.gantt.action

import com.almworks.integers.LongArray
import com.almworks.integers.LongEmptyIterator
import com.almworks.integers.LongIterable
import com.almworks.integers.LongList
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.effectbatch.EffectBatch
import com.almworks.jira.structure.api.effectbatch.EffectPair
import com.almworks.jira.structure.api.effectbatch.EffectService
import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatchImpl
import com.almworks.jira.structure.api.generator.ActionEffect
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.pull.DataVersion
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.RowDescriptionProviderFactory
import com.almworks.structure.gantt.action.data.AttributeChange
import com.almworks.structure.gantt.action.data.AttributeChangeContext
import com.almworks.structure.gantt.action.data.AttributeChangeHandlerLocator
import com.almworks.structure.gantt.action.data.GanttActionEffectPair
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.UserAction
import com.almworks.structure.gantt.action.user.UserActionHandlerLocator
import com.almworks.structure.gantt.attributes.ForceCacheAttributeLoaderProvider
import com.almworks.structure.gantt.config.CacheSpecWrappingValuesProvider
import com.almworks.structure.gantt.config.GanttConfigDto
import com.almworks.structure.gantt.config.GanttServiceProviderManager
import com.almworks.structure.gantt.config.IncorrectAttributeException
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.almworks.structure.gantt.estimate.AttributeValuesProvider
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.resources.ServerResourceValueConverterImpl
import com.almworks.structure.gantt.sandbox.HistoryItem
import com.almworks.structure.gantt.sandbox.SandboxHistoryManager
import com.almworks.structure.gantt.sandbox.SandboxManager
import com.almworks.structure.gantt.scheduling.SchedulingConflictsService
import com.almworks.structure.gantt.services.GanttService
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.effect.GanttAppliedEffect
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.settings.GanttFeatures
import com.almworks.structure.gantt.util.OtherThreadStackTrace
import com.atlassian.jira.issue.CustomFieldManager
import com.atlassian.jira.issue.IssueInputParameters
import com.atlassian.jira.user.util.UserManager

import java.time.Duration
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.runBlocking

/**
 * Holds no mutable state of its own; all per-call state lives in the locals and the
 * ServerAttributeChangeContext of each applyDataActions call.
 */
class GanttActionServiceImpl(
    private val i18nProvider: I18nProvider,
    private val structureManager: StructureManager,
    private val ganttManager: GanttManager,
    private val effectService: EffectService,
    private val rowDescriptionProviderFactory: RowDescriptionProviderFactory,
    private val attributeService: StructureAttributeService,
    private val ganttDarkFeatures: GanttDarkFeatures,
    private val userActionHandlerLocator: UserActionHandlerLocator,
    private val attributeChangeHandlerLocator: AttributeChangeHandlerLocator,
    private val serviceProviderManager: GanttServiceProviderManager<GanttConfigDto, Gantt, IssueInputParameters>,
    private val ganttFeatures: GanttFeatures,
    internal val ganttService: GanttService,
    private val historyManager: SandboxHistoryManager,
    private val sandboxManager: SandboxManager,
    private val userManager: UserManager,
    private val resourceUtilityService: ResourceUtilityService,
    private val conflictsService: SchedulingConflictsService,
    private val customFieldManager: CustomFieldManager,
    private val jiraAgile: GreenHopperIntegration,
) : GanttActionService<AppliedEffectBatch> {
    /**
     * Requires a non-empty action list, because first() on an empty list throws
     * NoSuchElementException, which handleException rethrows. The batch description and inverse
     * description come only from the first action, even when several actions are applied together.
     */
    override fun applyUserActions(ganttId: Long, actions: List<UserAction>): Result<AppliedEffectBatch> {
        val gantt = ganttManager.getGantt(ganttId).orElse(null)
        val structureId = gantt?.structureId

        // A gantt that does not exist yields a null structureId, so a missing gantt and missing
        // EDIT permission both give the same PERMISSION_DENIED result, with "Unknown" as the id in
        // the message.
        return if (structureId == null || !structureManager.isAccessible(structureId, PermissionLevel.EDIT)) {
            structureId.accessDenied()
        } else
            try {
                val forestSpec = ForestSpec.structure(structureId)
                val dataChanges = mutableListOf<SequenceUpdate>()
                val serviceProvider = serviceProviderManager.getServiceProvider(ganttId)
                // Built lazily, so the gantt bars are only computed if an action handler asks the
                // context for them.
                val ganttBarByRowId: Lazy<Map<Long, GanttBar>> =
                    lazy(GanttActionServiceImplApplyUserActionsGanttBarByRowIdClosure2(this, ganttId))
                val resourceValueConverter = ServerResourceValueConverterImpl(resourceUtilityService)
                val context = ServerUserActionContext(
                    gantt,
                    i18nProvider.forCurrentUser(),
                    resourceValueConverter,
                    serviceProvider,
                    resourceUtilityService,
                    ganttFeatures,
                    userManager,
                    conflictsService,
                    customFieldManager,
                    jiraAgile,
                    GanttActionServiceImplApplyUserActionsContextClosure(ganttBarByRowId)
                )
                // Actions are handled in order, and the first invalid result returns at once
                // through the non-local return. Updates gathered so far are never applied, because
                // nothing is written until applyDataActions runs.
                actions.forEach { userAction ->
                    val result = handleUserAction(ganttId, userAction, context)
                    if (result.isValid) {
                        // A valid result with no update, such as a handler that returned null,
                        // adds nothing to dataChanges.
                        result.result?.let { dataChanges.add(it) }
                    } else {
                        return@applyUserActions result.flatMap(GanttActionServiceImplApplyUserActionsClosure2)
                    }
                }
                val firstAction = actions.first()
                applyDataActions(
                    ganttId,
                    dataChanges,
                    firstAction.getDescription(i18nProvider.forCurrentUser(), rowDescriptionProviderFactory.forSpec(forestSpec)),
                    firstAction.getInverseDescription(
                        i18nProvider.forCurrentUser(),
                        rowDescriptionProviderFactory.forSpec(forestSpec)
                    ),
                )
            } catch (e: Exception) {
                e.handleException(structureId)
            }
    }

    /**
     * Applies every change or none. The forward changes are applied in order; if one fails, the
     * ones already applied are undone and the failure is returned. Otherwise an effect batch is
     * recorded and its id is returned inside the result.
     */
    override fun applyDataActions(
        ganttId: Long,
        dataActions: List<SequenceUpdate>,
        explanation: String,
        inverseExplanation: String
    ): Result<AppliedEffectBatch> {
        val gantt = ganttManager.getGantt(ganttId).orElse(null)
        val structureId = gantt?.structureId

        return if (structureId == null || !structureManager.isAccessible(structureId, PermissionLevel.EDIT)) {
            structureId.accessDenied()
        } else
            try {
                val forestSpec = ForestSpec.structure(structureId)
                // Each SequenceUpdate decides its own change order through orderedDataChanges; the
                // updates themselves keep the order in which they were given.
                val dataChanges = dataActions.flatMap { it.orderedDataChanges() }
                val context = createDataContext(gantt, forestSpec)

                // runBlocking blocks the calling request thread until the suspend work finishes,
                // so this public method stays non-suspending.
                when (val result = runBlocking { applyDataChanges(context, dataChanges) }) {
                    is DataChangeUpdateResult.Failure -> {
                        // restore changes
                        runBlocking { restoreDataChanges(context, result.appliedChanges) }
                        // The rollback has to happen before the failure is returned. Otherwise the
                        // changes that went through before the failing one would stay in the data
                        // without any batch that could undo them.
                        result.failedResult.flatMap(GanttActionServiceImplApplyDataActionsClosure2)
                    }
                    is DataChangeUpdateResult.Success ->
                        createAppliedBatch(
                            explanation,
                            inverseExplanation,
                            context,
                            dataChanges,
                            result.appliedChanges,
                            forestSpec
                        )
                            .let(Result.Companion::success)
                }
            } catch (e: Exception) {
                e.handleException(structureId)
            }
    }

    /**
     * Only three groups of exceptions become Result failures. A missing custom field gives
     * FIELD_NOT_FOUND; interruption, execution failure and timeout give UPDATE_TIMEOUT. Any other
     * exception is rethrown to the caller.
     */
    private fun Exception.handleException(structureId: Long): Result<AppliedEffectBatch> =
        when (this) {
            is IncorrectAttributeException -> {
                // The field spec is part of the warning key, so each missing field gets its own
                // key.
                val warning = "gantt-service-customfield-not-found-$fieldSpec"
                logger.warn(warning, String.format("Cannot find custom field %s; structureId: %s", fieldSpec, structureId))
                customFieldNotFound()
            }
            is InterruptedException,
            is ExecutionException,
            is TimeoutException -> {
                logger.warn("gantt-service-update-timeout", "Update timeout", this)
                structureId.updateTimedOut()
            }
            else -> throw this
        }

    /**
     * The batch is recorded through effectService, and its returned id is the only link back to
     * the recorded effects. The single GanttAppliedEffect is built with a null argument.
     */
    private fun createAppliedBatch(
        explanation: String,
        inverseExplanation: String,
        context: ServerAttributeChangeContext,
        dataChanges: List<AttributeChange>,
        actuallyApplied: List<AttributeChange>,
        forestSpec: ForestSpec
    ): AppliedEffectBatch {
        // The forward changes and the backward changes that were actually applied are turned into
        // effect pairs, which is what makes undo and redo possible.
        val effectPairs = collectEffects(
            context,
            dataChanges,
            actuallyApplied,
            explanation,
            inverseExplanation
        )

        val batch = EffectBatch(
            forestSpec,
            DataVersion.ZERO,
            LongIterable { LongEmptyIterator() },
            null,
            null,
            effectPairs
        )
        val id = effectService.recordBatch(batch)
        return AppliedEffectBatchImpl(id, listOf(GanttAppliedEffect(null)))
    }

    /**
     * Effects that handlers recorded in the context come first. Forward and backward changes not
     * covered by them are grouped into one extra pair. For example, forward [a, b, c] with
     * recorded forward [b], and backward [a2, b2, c2] with recorded backward [b2], give rest [a,
     * c] and, after reversing, [c2, a2].
     */
    private fun collectEffects(
        context: ServerAttributeChangeContext,
        straightChanges: List<AttributeChange>,
        inverseChanges: List<AttributeChange>,
        straightExplanation: String,
        inverseExplanation: String
    ): List<EffectPair> {
        val recordedEffects = context.recordedEffects()

        val result = recordedEffects
            .map { it.toEffectPair() }
            .toMutableList()

        val straightRecorded = recordedEffects.map { it.straight.change }
        val inverseRecorded = recordedEffects.map { it.inverse.change }
        // Kotlin's list minus removes every occurrence of the recorded changes, so it depends on
        // AttributeChange equality.
        val restStraightChanges = straightChanges - straightRecorded
        // The backward list is reversed so that replaying it undoes the latest change first, in
        // the opposite order to the forward list.
        val restInverseChanges = (inverseChanges - inverseRecorded).reversed()
        // The extra pair is added only when both sides have something left; a one-sided remainder
        // is dropped.
        if (restStraightChanges.isNotEmpty() && restInverseChanges.isNotEmpty()) {
            // Both effects replay through processDataChanges on this same context, so a later
            // replay that fails also rolls back its own partial changes.
            val straight = getActionEffect(restStraightChanges, { changes -> context.processDataChanges(changes) }, straightExplanation)
            val inverse = getActionEffect(restInverseChanges, { changes -> context.processDataChanges(changes) }, inverseExplanation)
            result.add(EffectPair(0L, true, straight, inverse))
        }

        return result
    }

    /**
     * A user action with no registered handler fails with CONFIG_NOT_FOUND for this gantt id. The
     * handler itself runs inside runBlocking.
     */
    private fun handleUserAction(
        ganttId: Long,
        userAction: UserAction,
        context: ServerUserActionContext
    ): Result<SequenceUpdate?> {
        val actionFactory = userActionHandlerLocator.getUserActionHandler(userAction) ?: return ganttId.configNotFound()
        // A handler that gives no result gives no update.
        return runBlocking(block = GanttActionServiceImplHandleUserActionClosure(actionFactory, userAction, context)) ?: Result.success()
    }

    /**
     * Used when a recorded effect is replayed. It reduces applyDataChanges to a plain Result and
     * undoes the partial changes before it returns a failure.
     */
    private suspend fun ServerAttributeChangeContext.processDataChanges(
        changes: List<AttributeChange>
    ): Result<*> =
        applyDataChanges(this, changes).let { result ->
            if (result !is DataChangeUpdateResult.Failure) {
                Result.success<Any>()
            } else {
                restoreDataChanges(this, result.appliedChanges)
                result.failedResult
            }
        }

    /**
     * Each handler applies its change and returns the change that would reverse it. Work stops at
     * the first change with no handler or with an invalid result. The Failure then carries the
     * backward changes gathered so far, so the caller can roll them back.
     */
    private suspend fun applyDataChanges(
        context: ServerAttributeChangeContext,
        changes: List<AttributeChange>
    ): DataChangeUpdateResult {
        // toHistory and fromHistory grow together, one entry each per effective change, so their
        // indices match.
        val toHistory = mutableListOf<AttributeChange>()
        val fromHistory = mutableListOf<AttributeChange>()
        changes.forEach { change ->
            val handler = attributeChangeHandlerLocator.getAttributeChangeHandler<AttributeChange, AttributeChange, AppliedEffectBatch>(change)
                ?: return DataChangeUpdateResult.Failure(fromHistory, change::class.simpleName!!.unknownChange<Any>())
            val backwardChangeResult = handler.handle(change, context)
            if (backwardChangeResult.isValid) {
                val backwardChange = backwardChangeResult.result
                // A null backward change, or one equal to the forward change, counts as a no-op
                // and is left out of both history and rollback. For example, [x, y, z] where y
                // returns itself gives forward [x, z] and backward [x2, z2].
                if (backwardChange != null && backwardChange != change) {
                    toHistory += change
                    fromHistory += backwardChange
                }
            } else {
                return DataChangeUpdateResult.Failure(fromHistory, backwardChangeResult)
            }
        }
        // Sandbox history is written only after every change has succeeded, so a failed sequence
        // never leaves a history item behind.
        if (context.isSandbox) {
            val toHistoryFiltered = toHistory.filterNot(PREDICATE_NOT_SANDBOXED_CHANGE)
            val fromHistoryFiltered = fromHistory.filterNot(PREDICATE_NOT_SANDBOXED_CHANGE)
            // The item is appended only if filtering with PREDICATE_NOT_SANDBOXED_CHANGE leaves
            // something on both the forward side and the backward side.
            if (toHistoryFiltered.isNotEmpty() && fromHistoryFiltered.isNotEmpty()) {
                appendHistoryItem(context, toHistory, fromHistory)
            }
        }
        return DataChangeUpdateResult.Success(fromHistory)
    }

    /**
     * Rollback is best effort and does not report failure. It stops silently at the first change
     * that has no handler or whose handler returns an invalid result, and any earlier changes in
     * the list stay unrestored.
     */
    private suspend fun restoreDataChanges(
        context: ServerAttributeChangeContext,
        backwardChanges: List<AttributeChange>
    ) {
        // Undoes the last applied change first and writes no sandbox history, as the partial
        // forward changes were never recorded there.
        backwardChanges.asReversed().forEach { change ->
            val handler = attributeChangeHandlerLocator.getAttributeChangeHandler<AttributeChange, AttributeChange, AppliedEffectBatch>(change)
                ?: return
            if (!handler.handle(change, context).isValid) return
        }
    }

    /**
     * A history item pairs the forward and backward changes with the key of the acting user.
     */
    private fun appendHistoryItem(
        context: ServerAttributeChangeContext,
        toHistory: List<AttributeChange>,
        fromHistory: List<AttributeChange>
    ) {
        val currentUserKey = StructureAuth.getUserKey().orEmpty()
        // A blank user key is only logged; the item is still stored, with an empty key.
        if (currentUserKey.isBlank()) {
            logger.warn("current user key is empty")
        }
        val item = HistoryItem.Change(
            toHistory,
            fromHistory,
            currentUserKey
        )

        // The sandbox is updated only when the history manager reports that the item was appended.
        if (historyManager.append(context.ganttId, item)) {
            sandboxManager.update(context.ganttId)
        }
    }

    private fun createDataContext(gantt: IGantt, forestSpec: ForestSpec): ServerAttributeChangeContext {
        return ServerAttributeChangeContext(gantt, forestSpec)
    }

    private fun getActionEffect(
        changes: List<AttributeChange>,
        applier: suspend (List<AttributeChange>) -> Result<*>,
        explanation: String
    ): ActionEffect = GanttActionEffect(changes, applier, explanation)

    /**
     * Created once per applyDataActions call. Because it is an inner class, it can use this
     * service's attributeService. The effects that handlers record here are read back by
     * collectEffects after all the changes are applied.
     */
    inner class ServerAttributeChangeContext(
        private val gantt: IGantt,
        val forestSpec: ForestSpec
    ) : AttributeChangeContext<AppliedEffectBatch> {
        // Filled by handlers through recordEffectPair during applyDataChanges, and only read after
        // the whole sequence has finished.
        private val recordedEffects = mutableListOf<GanttActionEffectPair>()

        // Each read of this property builds a new provider object bound to this context.
        override val attributeValuesProvider: AttributeValuesProvider
            get() = GanttActionServiceImplServerAttributeChangeContextAttributeValuesProviderClosure(this)

        override val ganttId get() = gantt.id

        override val structureId get() = gantt.structureId

        override val isSandbox get() = gantt.type == GanttType.SANDBOX

        // Handlers can reach this service through the context, for example to apply further data
        // actions.
        override val service: GanttActionService<AppliedEffectBatch>
            get() = this@GanttActionServiceImpl

        override fun recordEffectPair(effectPair: GanttActionEffectPair) {
            recordedEffects.add(effectPair)
        }

        // Returns the live backing list rather than a copy, so any effect recorded later is
        // visible to earlier readers.
        fun recordedEffects(): Collection<GanttActionEffectPair> = recordedEffects

        // Reads one attribute of one row with a fresh single-row query. It returns null when the
        // provider has no value.
        fun <T> loadAttributeValue(forestSpec: ForestSpec, rowId: Long, spec: AttributeSpec<T>): T? {
            val rows = LongArray.create(rowId)
            return prepareCachedAttributeValues(forestSpec, rows, spec).get(rowId, spec)
        }

        // The attribute service is queried with the spec after
        // ForceCacheAttributeLoaderProvider.wrapIfStandard has wrapped it. The caller reads back
        // with the unwrapped spec, through CacheSpecWrappingValuesProvider.
        private fun <T> prepareCachedAttributeValues(
            forestSpec: ForestSpec,
            rows: LongList,
            spec: AttributeSpec<T>,
        ): AttributeValuesProvider = CacheSpecWrappingValuesProvider(
            attributeService.getAttributeValues(
                forestSpec,
                rows,
                listOf(ForceCacheAttributeLoaderProvider.wrapIfStandard(spec))
            )
        )
    }

    /**
     * The receiver is the structure id, which may be null, and it only goes into the log and the
     * message.
     */
    private fun <T> Long?.accessDenied(): Result<T> {
        debug(logger, GanttActionServiceImplAccessDeniedClosure(this))
        return Result.fail(Result.ErrorType.PERMISSION_DENIED, getText("s.gantt.access-denied", this ?: "Unknown"))
    }

    /**
     * The receiver is the simple class name of the change that has no handler, and it appears in
     * the UPDATE_FAILURE message.
     */
    private fun <T> String.unknownChange(): Result<T> {
        debug(logger, GanttActionServiceImplUnknownChangeClosure(this))
        return Result.fail(Result.ErrorType.UPDATE_FAILURE, getText("s.gantt.action.unknown-change-type", this))
    }

    /**
     * The message comes from the exception's own messageKey, so the exception decides what text
     * the user sees.
     */
    private fun <T> IncorrectAttributeException.customFieldNotFound(): Result<T> {
        logger.debug("CustomField not found", this)
        return Result.fail(Result.ErrorType.FIELD_NOT_FOUND, getText(messageKey))
    }

    private fun <T> Long.configNotFound(): Result<T> {
        debug(logger, GanttActionServiceImplConfigNotFoundClosure(this))
        return Result.fail(Result.ErrorType.CONFIG_NOT_FOUND, getText("s.gantt.settings.config.not-found", this))
    }

    /**
     * The only caller passes no duration and no thread. The seconds then come from
     * ganttDarkFeatures.updateTimeout, and the stack trace is created with a null thread.
     */
    private fun <T> Long.updateTimedOut(duration: Duration? = null, thread: Thread? = null): Result<T> {
        val secs = (duration?.seconds ?: ganttDarkFeatures.updateTimeout.seconds)
        logger.warn(
            "gantt-service-update-timeout",
            "Failed to acquire Gantt update lock in ${secs}s: ",
            OtherThreadStackTrace.create("The lock is currently held by %s", thread)
        )
        // The message gets the timeout in seconds first and then the structure id as a string.
        return Result.fail(Result.ErrorType.UPDATE_TIMEOUT, getText("s.gantt.update.lock.timeout", secs, toString()))
    }

    /**
     * The current user is looked up on each call, so messages follow the language of the user who
     * made the request.
     */
    private fun getText(key: String, vararg args: Any?) = i18nProvider.forCurrentUser().getText(key, *args)

    companion object {
        // One logger is shared by every instance of the service.
        private val logger = Companion.createLogger()
    }
}
