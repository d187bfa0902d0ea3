/*
 * Builds the default parameter map for a Gantt configuration and applies it to new or existing
 * configuration DTOs. The private buildParams method starts from newBaseConfig with a
 * one-working-day duration. It then adds the story points estimate spec, the calendar ids, the
 * current user's time zone and the timeline bottom line list. When asked, it also adds a guessed
 * finish-to-start link type. applyTo merges these defaults with an existing config's params, while
 * both getConfigBean overloads build fresh DTOs and always guess the link type.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.rest.RestAttributeSpec
import com.almworks.jira.structure.api.util.JsonMapUtil
import com.almworks.structure.gantt.calendar.WorkCalendarManager
import com.almworks.structure.gantt.links.LinkDirection
import com.almworks.structure.gantt.safe.DefaultPIListProvider
import com.almworks.structure.gantt.util.JsonUtil
import com.atlassian.jira.issue.CustomFieldManager
import com.atlassian.jira.issue.customfields.impl.NumberCFType
import com.atlassian.jira.issue.fields.CustomField
import com.atlassian.jira.issue.link.IssueLinkType
import com.atlassian.jira.issue.link.IssueLinkTypeManager
import java.util.Collections
import java.util.Optional
import java.util.concurrent.TimeUnit
import java.util.stream.Stream

class GanttConfigDefaults(
    private val zoneProvider: CurrentUserZoneProvider,
    private val issueLinkTypeManager: IssueLinkTypeManager,
    private val pluginHelper: StructurePluginHelper,
    private val defaultPIListProvider: DefaultPIListProvider
) {

    private fun buildParams(workCalendarManager: WorkCalendarManager, guessFSLinkType: Boolean): MutableMap<String, Any?> {
        val hoursPerDay = pluginHelper.timeTrackingConfiguration.hoursPerDay

        // Hours per day are converted to milliseconds and passed on as a string, so 8 hours gives
        // "28800000".
        val oneDayDuration = TimeUnit.HOURS.toMillis(hoursPerDay.toLong()).toString()
        val params = newBaseConfig(oneDayDuration)

        // If no standard calendar exists, "0" is used, and the same id serves as both the view and
        // the resource calendar.
        val standardCalendarId: String = workCalendarManager.standardCalendarId.orElse(0L).toString()

        val customFieldManager = pluginHelper.customFieldManager
        params["customEstimateSpec"] = guessStoryPointsSpec(customFieldManager)

        params["viewCalendarId"] = standardCalendarId
        params["resourceTimeZone"] = zoneProvider.getCurrentUserZone().getId()
        params["resourceCalendarId"] = standardCalendarId

        // The id is null when the provider has no default list, so the timeline map then holds a
        // null value.
        val defaultListId = defaultPIListProvider.defaultPIListId()?.toString()
        params["timeline"] = mapOf("bottomLineListId" to defaultListId)

            // If no matching link type is found, none of the dependency keys are written, and
            // useDependencies stays as newBaseConfig left it.
            if (guessFSLinkType) {
            guessFSLinkType(issueLinkTypeManager).ifPresent { v: Long ->
                params["useDependencies"] = true
                params[GanttConfigKeys.FS_LINK_TYPE_ID] = v.toString()
                params[GanttConfigKeys.FS_DIRECTION] = LinkDirection.FORWARD.name
                params[GanttConfigKeys.FS_IS_FAVORITE] = false
            }
        }
        return params
    }

    @JvmOverloads
    fun applyTo(original: GanttConfigDto, workCalendarManager: WorkCalendarManager, guessFSLinkType: Boolean = false): GanttConfigDto {
        val defaultConfig = buildParams(workCalendarManager, guessFSLinkType)
        // The merged map replaces params in a copy of the DTO; the other fields of the original
        // are carried over unchanged.
        val newParams = JsonMapUtil.mergeParameters(true, false, defaultConfig, original.params)
        return original.copy(params = newParams)
    }

    /**
     * Gives an unsaved config with id 0 and empty texts, owned by the current user.
     */
    fun getConfigBean(workCalendarManager: WorkCalendarManager) = GanttConfigDto(
        id = 0,
        name = "",
        description = "",
        params = buildParams(workCalendarManager, true),
        assignees = emptyList(),
        permissions = currentUserPermissions()
    )

    fun getConfigBean(id: Long, name: String, description: String, permissions: ServerGanttPermissions, workCalendarManager: WorkCalendarManager) = GanttConfigDto(
        id = id,
        name = name,
        description = description,
        params = buildParams(workCalendarManager, true),
        assignees = emptyList(),
        permissions = permissions
    )

    companion object {
        const val DEFAULT_LEVELING_PRIORITY = 500
        private const val BLOCKED_BY_LINK_TYPE_ID = 10000

        @JvmStatic
        fun guessFSLinkType(issueLinkTypeManager: IssueLinkTypeManager): Optional<Long> {
            val linkTypes = issueLinkTypeManager.issueLinkTypes
            // Stream.concat puts this name-and-outward-text match ahead of the fixed-id type, so
            // findFirst prefers it. The result is empty when neither link type exists.
            val bigGanttLinkType = linkTypes.stream().filter { lt: IssueLinkType -> lt.name == "Gantt End to Start" && lt.outward == "has to be done before" }
            val blockedByLinkType = linkTypes.stream().filter { lt: IssueLinkType -> lt.id == BLOCKED_BY_LINK_TYPE_ID.toLong() }
            return Stream.concat(bigGanttLinkType, blockedByLinkType).map { obj: IssueLinkType -> obj.id }.findFirst()
        }

        @JvmStatic
        fun guessStoryPointsField(customFieldManager: CustomFieldManager): Optional<CustomField> {
            // Returns the first enabled numeric field whose name equals "story points" ignoring
            // case, in the order the manager lists the fields.
            return customFieldManager.customFieldObjects.stream()
                    .filter { cf: CustomField -> cf.isEnabled && cf.name.equals("story points", true) && cf.customFieldType is NumberCFType }
                    .findFirst()
        }

        val DEFAULT_STORY_POINTS_RANGES: List<String> = defaultStoryPointsRanges

        // The owner is the key of the calling user, with no permission parts granted.
        @JvmStatic
        fun currentUserPermissions() = ServerGanttPermissions(
            ownerKey = StructureAuth.getUserKey(),
            parts = emptyList()
        )

        // Serializes a customfield attribute spec, keyed by the field's numeric id, to JSON. It
        // returns null when no story points field is found, which leaves customEstimateSpec null.
        private fun guessStoryPointsSpec(customFieldManager: CustomFieldManager): String? {
            return guessStoryPointsField(customFieldManager).map { customField: CustomField ->
                JsonUtil.toJson(RestAttributeSpec.toRest(AttributeSpec("customfield", ValueFormat.NUMBER, Collections.singletonMap("fieldId", customField.idAsLong))))
            }.orElse(null)
        }
    }
}
