/*
 * Collects the settings for a resource leveling run through chained setters, then turns them into
 * a request for the leveling manager. The builder keeps mutable state (start date, resource list,
 * string options) that apply and clear read when they are called. Each setter returns the same
 * instance, and nothing is reset after a run, so reusing a builder sends the earlier resources
 * again. apply builds an ApplyResourceLevelingRequest, may recalculate the chart first, and maps
 * the manager's result to leveling info or an exception. clear sends a
 * ClearResourceLevelingRequest with the same resources and start time.
 */
package com.almworks.structure.gantt.api.leveling

import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.pull.DataVersion
import com.almworks.structure.gantt.ServerGanttIdFactory
import com.almworks.structure.gantt.action.GanttActionService
import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.config.ZoneProvider
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.leveling.ApplyResourceLevelingRequest
import com.almworks.structure.gantt.leveling.ClearResourceLevelingRequest
import com.almworks.structure.gantt.leveling.LevelingOptions
import com.almworks.structure.gantt.leveling.LevelingResponse
import com.almworks.structure.gantt.leveling.ResourceLevelingManagerInternal
import com.almworks.structure.gantt.leveling.ResourceLevelingManagerImpl
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.log.warn
import com.almworks.structure.gantt.services.GanttService
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.atlassian.jira.user.util.UserManager
import java.time.Duration
import java.time.LocalDate

internal class ResourceLevelingRunBuilderImpl(
    private val ganttProvider: (subject: String) -> Gantt,
    private val delegate: ResourceLevelingManagerInternal,
    private val actionService: GanttActionService<AppliedEffectBatch>,
    private val zoneProvider: ZoneProvider,
    private val userManager: UserManager,
    private val i18nProvider: I18nProvider,
    private val ganttDarkFeatures: GanttDarkFeatures,
    private val ganttService: GanttService
) : ResourceLevelingRunBuilder {
    /**
     * Null means the gantt's own start date is used when the request is built, which is what
     * fromProjectStart selects.
     */
    private var startDate: LocalDate? = null
    /**
     * Keeps insertion order and duplicates; entries are resolved to identities only when apply or
     * clear runs, so an unknown user key fails there and not when it is added.
     */
    private val resources = mutableListOf<LevelingResource>()
    /**
     * A repeated key overwrites the earlier value; only the four keys read by
     * convertRequestOptions have any effect.
     */
    private val options = mutableMapOf<String, String>()

    override fun fromToday(): ResourceLevelingRunBuilder {
        startDate = LocalDate.now()
        return this
    }

    override fun fromProjectStart(): ResourceLevelingRunBuilder {
        startDate = null
        return this
    }

    override fun fromCustomDate(date: LocalDate): ResourceLevelingRunBuilder {
        startDate = date
        return this
    }

    override fun setOption(option: String, value: String): ResourceLevelingRunBuilder {
        options[option] = value
        return this
    }

    override fun addUserResource(userKey: String): ResourceLevelingRunBuilder {
        resources += LevelingResourceImpl(userKey, LevelingResourceType.USER)
        return this
    }

    override fun addTeamResource(teamName: String): ResourceLevelingRunBuilder {
        resources += LevelingResourceImpl(teamName, LevelingResourceType.TEAM)
        return this
    }

    override fun apply(): ResourceLevelingInfo {
        val gantt = ganttProvider("start")
        val resources = convertResourcesToIdentities()
        val startTime = convertStartDate(gantt)
        val options = convertRequestOptions()
        // Uses the same fallback as convertStartDate, but passes the date as a calendar date id
        // rather than as epoch milliseconds.
        val calendarDate = startDate ?: gantt.startDate
        val request = ApplyResourceLevelingRequest(
            resources,
            startTime,
            options,
            CalendarUtils.toDateId(calendarDate)
        )
        // Runs only when the dark feature is on; a failed recalculation is only logged and
        // leveling still goes ahead.
        if (ganttDarkFeatures.recalculateGanttChartBeforeLeveling) {
            recalculateGanttChart(gantt)
        }
        val result = delegate.requestLeveling(gantt, request, actionService)
        if (result.isValid) {
            // A valid result that carries no leveling info is still reported as a failure.
            return result.result?.resourceLevelingInfo?.let { ResourceLevelingInfoImpl.of(it, userManager) }
                ?: throw ResourceLevelingException("Can't get current leveling run")
        } else {
            throw levelingException(result, "start", gantt.id)
        }
    }

    override fun clear() {
        val gantt = ganttProvider("clear")
        val resources = convertResourcesToIdentities()
        val request = ClearResourceLevelingRequest(resources, convertStartDate(gantt))
        val result = delegate.requestLeveling(gantt, request, actionService)
        if (!result.isValid) {
            throw levelingException(result, "clear", gantt.id)
        }
    }

    /**
     * Midnight of the chosen date in zoneProvider's system zone, as epoch milliseconds; the
     * null-safe chain falls back to 0.
     */
    private fun convertStartDate(gantt: Gantt): Long =
        (startDate ?: gantt.startDate).atStartOfDay(zoneProvider.systemZone)?.toInstant()?.toEpochMilli() ?: 0L

    private fun convertResourcesToIdentities() = resources.map {
        when (it.type) {
            // A missing user throws before any request is sent, so one bad key aborts the whole
            // run.
            LevelingResourceType.USER -> userManager.getUserByKey(it.key)?.let { user ->
                CoreIdentities.user(user)
            } ?: throw ResourceLevelingException("User with key ${it.key} doesn't exist")
            // Team names are not checked here; they go straight to ServerGanttIdFactory.resource.
            LevelingResourceType.TEAM -> ServerGanttIdFactory.resource(it.key)
        }
    }

    /**
     * Each flag is false unless its value parses as true; String.toBoolean accepts only "true"
     * ignoring case, so "TRUE" gives true but "yes" or "1" gives false.
     */
    private fun convertRequestOptions() = LevelingOptions(
        options["levelManual"]?.toBoolean() ?: false,
        options["levelResolved"]?.toBoolean() ?: false,
        options["levelInProgress"]?.toBoolean() ?: false,
        options["clearLevelingDelay"]?.toBoolean() ?: false
    )

    private fun levelingException(result: Result<LevelingResponse>, action: String, ganttId: Long) =
        if (result.errorType == Result.ErrorType.PERMISSION_DENIED) {
            PermissionDeniedLevelingException(
                i18nProvider.forCurrentUser().getText("s.gantt.public.api.leveling.no-permission.+$action", ganttId)
            )
        } else {
            ResourceLevelingException(result.error)
        }

    private fun recalculateGanttChart(gantt: Gantt) {
        ResourceLevelingManagerImpl.logger.debug { "Recalculate Gantt Chart #${gantt.id} before resource leveling" }
        // GanttException and StructureException are both turned into failed results so
        // recalculation cannot abort leveling; any other exception still propagates.
        val result = try {
            // Forces recalculation
            ganttService.tryGetGanttChart(gantt.id, DataVersion.ZERO, Duration.ZERO)
        } catch (ex: GanttException) {
            Result.fail(ex.message)
        } catch (ex: StructureException) {
            Result.fail(ex.message)
        }
        if (result.isValid) {
            ResourceLevelingManagerImpl.logger.debug { "Gantt Chart was recalculated" }
        } else {
            ResourceLevelingManagerImpl.logger.warn { "Gantt recalculation failed with error: ${result.error}, last calculated version of Gantt Chart will be used" }
        }
    }
}
