/*
 * Rewrites calendar ids in a Gantt config during a partial restore, using the context's map from
 * old calendar ids to new ones. The main params have viewCalendarId and resourceCalendarId
 * remapped. Each slice that has a resource assignment section has its resourceCalendarId remapped.
 * Every helper returns the very same instance when nothing changes, so changes are found by
 * reference comparison and the original config is kept when none happened. Missing mappings are
 * collected in a flag on a context object created for each call.
 */
package com.almworks.structure.gantt.backup.mappers

import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.gantt.backup.RestoreContext
import com.almworks.structure.gantt.config.GanttConfigDto
import com.almworks.structure.gantt.config.GanttConfigKeys
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.log.warn
import org.slf4j.Logger

object ConfigCalendarMapper {

    private val logger: Logger = createLogger()

    data class Result(val config: GanttConfigDto, val changed: Boolean, val hasMissingCalendars: Boolean)

    fun mapCalendarIds(config: GanttConfigDto, ctx: RestoreContext.Partial): Result {
        val mappingCtx = CalendarsMappingContext(ctx)
        val newParams = updateMainParams(config.params, mappingCtx)
        val newSlices = config.slices.map { updateSlice(it, mappingCtx) }
        // Reference comparison is valid because unchanged params and slices keep their identity.
        // newSlices comes from map, so its indices line up with config.slices.
        val hasChanges = newParams !== config.params || newSlices.indices.any { config.slices[it] !== newSlices[it] }
        val newConfig = if (hasChanges) config.copy(params = newParams, slices = newSlices) else config
        return Result(newConfig, hasChanges, mappingCtx.hasMissingCalendars)
    }

    /**
     * A slice without a RESOURCE_ASSIGNMENT section is returned untouched, even if its params hold
     * a resourceCalendarId.
     */
    private fun updateSlice(slice: SliceParams, ctx: CalendarsMappingContext): SliceParams {
        if (GanttConfigKeys.SliceSection.RESOURCE_ASSIGNMENT !in slice.sections) {
            logger.debug { "No resource section in ${slice.name}" }
            return slice
        }

        val newParams = updateCalendarId(slice.params, "resourceCalendarId", ctx)
        if (newParams === slice.params) {
            logger.debug { "No calendar changes in ${slice.name}" }
            return slice
        }
        return slice.copy(params = newParams)
    }

    private fun updateMainParams(params: Map<String, Any?>, ctx: CalendarsMappingContext): Map<String, Any?> {
        // The second call receives the result of the first, so both remappings accumulate. If
        // neither id changes, the original map instance comes back.
        val newParams1 = updateCalendarId(params, "viewCalendarId", ctx)
        val newParams2 = updateCalendarId(newParams1, "resourceCalendarId", ctx)
        return newParams2
    }

    /**
     * Returns the same map when the id is absent or 0, has no usable mapping, or maps to itself.
     * Otherwise it returns a copy with the key set to the new id as a string. For example, with
     * the mapping 5→12 the key becomes "12", while 5→5 returns params as is.
     */
    private fun updateCalendarId(params: Map<String, Any?>, key: String, ctx: CalendarsMappingContext): Map<String, Any?> {
        val oldCalendarId = StructureUtil.getSingleParameterLong(params, key)
        if (oldCalendarId == null || oldCalendarId == 0L) {
            logger.warn { "No $key calendar configured" }
            return params
        }

        val newCalendarId = ctx.mapping[oldCalendarId]
        // An unmapped id, or one mapped to 0, marks the config as having missing calendars but
        // keeps the old id in place.
        if (newCalendarId == null || newCalendarId == 0L) {
            logger.warn { "No $key calendar mapping found for #$oldCalendarId" }
            ctx.hasMissingCalendars = true
            return params
        }

        if (newCalendarId == oldCalendarId) {
            logger.debug { "$key calendar #$oldCalendarId is not changed" }
            return params
        }

        // The map is copied rather than changed in place, so the caller's map stays as it was and
        // the identity checks upstream see the change.
        val newParams = HashMap(params)
        newParams[key] = newCalendarId.toString()
        return newParams

    }

    /**
     * One instance is created per mapCalendarIds call. Any updateCalendarId call may set the flag,
     * and mapCalendarIds reads it only at the end.
     */
    private class CalendarsMappingContext(ctx: RestoreContext.Partial) {
        val mapping = ctx.calendars
        var hasMissingCalendars = false
    }
}
