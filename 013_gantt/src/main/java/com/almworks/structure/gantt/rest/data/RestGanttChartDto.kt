/*
 * Builds the REST payload for one Gantt chart update from a permission-wrapped versioned update
 * and the services passed in. The companion factory reads the update once and collects the
 * timezones and work calendars it references from config slices and resource settings. It then
 * fills either the full or the incremental part, and converts config, effect batches, scheduling
 * fields, license, leveling, sandbox and sprint data into DTOs. Finally it passes everything
 * positionally to the constructor, whose fields are serialized through JAXB field access.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.rest.effect.RestEffectBatch
import com.almworks.structure.gantt.GanttUtils
import com.almworks.structure.gantt.ServerGanttIdFactory
import com.almworks.structure.gantt.calendar.WorkCalendarManager
import com.almworks.structure.gantt.config.GanttConfigDefaults
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.leveling.ResourceLevelingManagerInternal
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.almworks.structure.gantt.rest.ConfigValidator
import com.almworks.structure.gantt.rest.GanttArraySerializer
import com.almworks.structure.gantt.rest.LinkNameProviderImpl
import com.almworks.structure.gantt.rest.data.config.GanttPermissionLevel
import com.almworks.structure.gantt.rest.data.config.JiraDoubleConverter.Companion.forConfig
import com.almworks.structure.gantt.rest.data.config.RestGanttConfigDto
import com.almworks.structure.gantt.rest.data.config.toRest
import com.almworks.structure.gantt.safe.SafeConfigHelper
import com.almworks.structure.gantt.sandbox.SandboxManager
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.UpdateWithPermissions
import com.almworks.structure.gantt.services.UserPermission
import com.almworks.structure.gantt.services.VersionedGanttChartUpdate
import com.almworks.structure.gantt.timeline.CustomMarker
import com.almworks.structure.gantt.timezone.TimezoneDefinitionProvider
import com.atlassian.jira.issue.customfields.converters.DoubleConverter
import com.atlassian.jira.issue.link.IssueLinkTypeManager

import java.time.Instant
import java.time.ZoneId

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

import kotlin.jvm.JvmStatic

/**
 * Response DTO; at most one of full and incremental is expected to be non-null, matching the kind
 * of update it was built from.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestGanttChartDto(
    override val version: RestChartVersionDto,
    override val structureId: Long,
    override val gantt: RestGanttDto,
    override val zoneId: String,
    override val full: RestFullGanttChartUpdateDto?,
    override val incremental: RestIncrementalGanttChartUpdateDto?,
    override val config: RestGanttConfigDto,
    override val calendars: List<RestCalendarResponseDto>,
    override val calendarId: Long,
    override val resourceCalendarId: Long,
    override val timezoneDefinitions: RestTimezoneDefinitionsDto,
    override val schedulingFields: Map<Int, RestSchedulingFieldsDto>,
    override val expiringLicense: RestLicense?,
    override val resourceLevelingInfo: RestResourceLevelingInfo?,
    override val changeCounter: Int?,
    override val permission: GanttPermissionLevel,
    val userPermissions: Int,
    override val effectErrors: List<RestGanttError>,
    val successfulActions: Int,
    val effects: List<RestEffectBatch>,
    val undoEffects: LongArray,
    val sprintParams: RestSprintParams
) : RestGanttChart {

    companion object {
        /**
         * A getter rather than a stored value, so each access creates a new serializer bound to
         * ServerGanttIdFactory.
         */
        private val serializer: GanttArraySerializer get() = GanttArraySerializer(ServerGanttIdFactory)

        /**
         * Single entry point for building the DTO; callers supply every collaborator, so the
         * method itself holds no state between calls.
         */
        @JvmStatic
        fun of(
            update: UpdateWithPermissions,
            timezoneDefinitionProvider: TimezoneDefinitionProvider,
            issueLinkTypeManager: IssueLinkTypeManager,
            configValidator: ConfigValidator,
            pluginHelper: StructurePluginHelper,
            ganttConfigDefaults: GanttConfigDefaults,
            workCalendarManager: WorkCalendarManager,
            resourceLevelingManager: ResourceLevelingManagerInternal,
            sandboxManager: SandboxManager,
            doubleConverter: DoubleConverter?,
            zoneId: ZoneId,
            structureId: Long,
            batches: List<AppliedEffectBatch>,
            effectErrors: List<Result.Failure<*>>,
            licenseManager: GanttLicenseManager,
            relevantSprintEnabled: Boolean,
            customMarkers: List<CustomMarker>,
            safeConfigHelper: SafeConfigHelper
        ): RestGanttChartDto {
            val ganttChartUpdate = update.update
            val dataVersion = ganttChartUpdate.version

            val slices = update.update.config.allSlices
            // Each slice contributes its resourceTimeZone, or the chart zone when the key is
            // absent; ZoneId.of throws on an unparseable id, which aborts the whole build.
            val slicedResourceTimezones = slices
                .map { ZoneId.of(it.getString("resourceTimeZone", zoneId.id)) }
            // Mutable because the update branches below add resource-specific zones and calendars
            // before the lists are de-duplicated.
            var usedTimezones = slicedResourceTimezones + zoneId
            var usedCalendars = listOf(ganttChartUpdate.calendar, ganttChartUpdate.resourceCalendar)

            @Suppress("IntroduceWhenSubject")
            val incremental = when {
                // The cast relies on isIncremental being true only for IncrementalUpdate
                // instances; otherwise it throws ClassCastException.
                ganttChartUpdate.isIncremental -> {
                    val it = ganttChartUpdate as VersionedGanttChartUpdate.IncrementalUpdate
                    // Only changed resource settings are scanned here, so zones of unchanged
                    // resources are not re-sent.
                    usedTimezones = it.changedResourceSettings.values.map { it.zoneId } + usedTimezones
                    usedCalendars = usedCalendars + it.changedResourceSettings.values.map { it.workCalendar }
                    RestIncrementalGanttChartUpdateDto.of(it)
                }
                else -> null
            }
            val full = when {
                ganttChartUpdate.isFull -> {
                    // Full updates scan every resource setting, so the timezone and calendar lists
                    // cover all resources.
                    val it = ganttChartUpdate as VersionedGanttChartUpdate.FullUpdate
                    usedTimezones = it.resourceSettings.values.map { it.zoneId } + usedTimezones
                    usedCalendars = usedCalendars + it.resourceSettings.values.map { it.workCalendar }
                    RestFullGanttChartUpdateDto.of(it, serializer)
                }
                else -> null
            }

            val linkNameProvider = LinkNameProviderImpl(issueLinkTypeManager, ServerGanttIdFactory)
            // The current user's permission on the config is resolved first because the config
            // conversion below needs it.
            val userPermission = GanttUtils.getConfigCurrentUserPermission(pluginHelper, ganttChartUpdate.config
                .permissions)

            val config = ganttChartUpdate.config.toRest(ganttConfigDefaults,
                doubleConverter.forConfig(), linkNameProvider, configValidator, userPermission,
                workCalendarManager)
            // Definitions are requested only for distinct zones, up to the year in which the chart
            // range finishes in the chart zone.
            val timezoneDefinitions = RestTimezoneDefinitionsDto.of(
                timezoneDefinitionProvider, usedTimezones.distinct(),
                ganttFinishYear(ganttChartUpdate.range.finish, zoneId)
            )
            val effects = batches.map(RestEffectBatch::fromAppliedBatch)
            // Undo ids keep the same order as the effect batches, so index i in both arrays refers
            // to the same batch.
            val undoEffects = batches.map { it.batchId }.toLongArray()
            // Duplicates are removed by equality, so a resource calendar equal to the chart
            // calendar is sent once.
            val calendars = usedCalendars.distinct().map(RestCalendarResponseDto.Companion::of)
            val schedulingFields = ganttChartUpdate.schedulingSettings.mapValues { (_, settings) ->
                RestSchedulingFieldsDto.of(settings)
            }
            // A flag rather than a count: three applied batches still yield 1, and an empty list
            // yields 0.
            val successfulActions = if (batches.isNotEmpty()) 1 else 0
            val expiringLicense = if (licenseManager.isLicenseExpiring) RestLicense.fromLicenseManager(licenseManager) else null
            val resourceLevelingInfo = RestResourceLevelingInfo.of(resourceLevelingManager.getActiveLevelingInfo(update.gantt))
            // Only sandbox gantts carry a change counter; for other types it stays null.
            val changeCounter = if (update.gantt.type == GanttType.SANDBOX) {
                sandboxManager.load(update.gantt.id).changeCounter
            } else null
            val generateSprintDates = update.gantt.sprintsAndVersionsSettings.generateDates

            // Returns a pair that is split into the PI list and its boards for RestGanttDto.
            val (piList, piBoards) = safeConfigHelper.getGanttPILists(ganttChartUpdate.config, zoneId)

            // Arguments are positional and must follow the constructor order; the calendar ids
            // come from the update, not from the de-duplicated list.
            return RestGanttChartDto(RestChartVersionDto.from(dataVersion), structureId,
                RestGanttDto.of(update.gantt, customMarkers, null, piList, piBoards), zoneId.id,
                full, incremental, config, calendars, ganttChartUpdate.calendar.id, ganttChartUpdate.resourceCalendar.id,
                timezoneDefinitions, schedulingFields,
                expiringLicense,
                resourceLevelingInfo,
                changeCounter, update.permission, UserPermission.toBitVector(update.userPermissions),
                effectErrors.map { RestGanttErrorDto.errorResult(it, structureId) },
                successfulActions, effects,
                undoEffects, RestSprintParams.of(relevantSprintEnabled, generateSprintDates))
        }

        /**
         * Finish is in milliseconds; integer division drops the remainder, so 90_061_500 ms
         * becomes 90_061 seconds before being placed in the zone.
         */
        private fun ganttFinishYear(finish: Long, zoneId: ZoneId): Int {
            val finishDate = Instant.ofEpochSecond(finish / 1000).atZone(zoneId)
            return finishDate.year
        }
    }
}
