/*
 * Backs up and restores work calendar records through the generic AOBackupManager, supplying the
 * calendar-specific conversion, ordering and restore rules. In a full restore each calendar is
 * written with its original ID. In a partial restore calendars are first postponed, then compared
 * with the calendars already in the database by CalendarResolver, which leads to reusing the
 * existing ID, creating a new row, or reporting the calendar as unreachable. Each reused or
 * created calendar is recorded in the restore context, so mapCalendarId can translate parent
 * references. After a restore the calendar manager reinitialises calendars and the default config.
 */
package com.almworks.structure.gantt.backup.managers

import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.backup.AOLongColumnFilter
import com.almworks.structure.gantt.backup.BackupContext
import com.almworks.structure.gantt.backup.BackupErrorReporter
import com.almworks.structure.gantt.backup.BackupException
import com.almworks.structure.gantt.backup.CalendarResolver
import com.almworks.structure.gantt.backup.DBRestoreHelper
import com.almworks.structure.gantt.backup.IdProcessingType
import com.almworks.structure.gantt.backup.RestoreContext
import com.almworks.structure.gantt.backup.dto.CalendarEntityDto
import com.almworks.structure.gantt.backup.xml.CalendarXmlParser
import com.almworks.structure.gantt.calendar.AOWorkCalendarManager
import com.almworks.structure.gantt.calendar.WorkCalendarAO
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.log.warn

import net.java.ao.DBParam

class CalendarBackupManager(
    dbRestoreHelper: DBRestoreHelper,
    private val aoCalendarManager: AOWorkCalendarManager,
    aoHelper: AOHelper
) : AOBackupManager<WorkCalendarAO, Int, CalendarEntityDto>(CalendarXmlParser, dbRestoreHelper, aoHelper) {
    companion object {
        private val logger = Companion.createLogger()
    }

    override val rootElementName = "calendars"
    override val priority = 10020

    override val entityClass: Class<WorkCalendarAO> = WorkCalendarAO::class.java
    override val idProcessingType: IdProcessingType = IdProcessingType.MANUAL

    /**
     * A partial restore postpones every calendar so that processPostponed can compare the whole
     * set with the database at once; any other context takes the base class's restore path.
     */
    override fun restoreSingle(dto: CalendarEntityDto, reporter: BackupErrorReporter, ctx: RestoreContext) {
        if (ctx is RestoreContext.Partial) {
            Companion.logger.debug { "Postponed calendar ${dto.toDebugString()}" }

            ctx.postpone(dto)
        } else super.restoreSingle(dto, reporter, ctx)
    }

    override fun processPostponed(reporter: BackupErrorReporter, ctx: RestoreContext) {
        if (ctx !is RestoreContext.Partial) return

        // Returns the calendar DTOs that restoreSingle postponed earlier in this partial restore.
        val postponedCalendars: List<CalendarEntityDto> = ctx.processPostponed(CalendarEntityDto::class.java)
        if (postponedCalendars.isEmpty()) {
            Companion.logger.debug { "No postponed calendars to restore" }
            return
        }

        // Loads the full calendar table once for the resolver; if loading fails, a BackupException
        // is thrown and no postponed calendar is restored.
        val dbCalendars = loadExistingCalendars()
        val resolver = CalendarResolver(dbCalendars)

        resolver.resolve(postponedCalendars) { calendar, resolution ->
            when (resolution) {
                CalendarResolver.Resolution.FOUND -> {
                    // FOUND: calendar already exists in DB
                    // map it to the existing calendar by keeping the same ID
                    Companion.logger.debug { "Using existing calendar for ${calendar.toDebugString()}" }
                    // Records an identity mapping, so a later mapCalendarId for this ID returns
                    // the same ID.
                    ctx.recordRestoredCalendar(calendar.id, calendar.id)
                }

                CalendarResolver.Resolution.NOT_FOUND -> {
                    Companion.logger.debug { "Not found matching existing calendar for ${calendar.toDebugString()}" }

                    // Goes through the base class's create, whose onAOCreated callback records the
                    // mapping from the backup ID to the new database ID.
                    create(calendar, reporter, ctx)
                }

                CalendarResolver.Resolution.NOT_REACHABLE -> {
                    Companion.logger.warn { "Ignoring invalid calendar ${calendar.toDebugString()}" }
                    val message =
                        I18nText("s.gantt.backup.restore.calendars.unreachable", calendar.id, calendar.name)
                    // Only a problem is reported and the loop continues; no mapping is recorded
                    // for this calendar.
                    reporter.reportProblem(message)
                }
            }
        }
    }

    override fun onAOCreated(dto: CalendarEntityDto, ao: WorkCalendarAO, ctx: RestoreContext) {
        // record calendar mapping for partial restore mode
        if (ctx is RestoreContext.Partial) {
            // The database ID is an Int, so it is widened to match the Long ID in the DTO.
            ctx.recordRestoredCalendar(dto.id, ao.id.toLong())
        }
    }

    override fun fromAO(ao: WorkCalendarAO) = CalendarEntityDto(
        ao.id.toLong(),
        ao.parentId,
        ao.name,
        ao.definition,
        ao.description
    )

    /**
     * The ID column is set only in a full restore; otherwise it is left out. Example: in a partial
     * restore, a parentId of 5 that was recorded as restored to 12 is written as C_PARENT_ID 12,
     * while a parentId of 0 is written as 0 without mapping.
     */
    override fun toDBParams(dto: CalendarEntityDto, ctx: RestoreContext) = listOfNotNull(
        when (ctx) {
            is RestoreContext.Full -> DBParam("ID", dto.id.toInt())

            else -> null
        },
        DBParam("C_PARENT_ID", if (dto.parentId != 0L) ctx.mapCalendarId(dto.parentId) else 0),
        DBParam("C_NAME", dto.name),
        DBParam("C_DEFINITION", dto.definition),
        DBParam("C_DESCRIPTION", dto.description)
    )

    /**
     * Rows are read with C_PARENT_ID 0 first and then by increasing parent ID, with ties ordered
     * by ID.
     */
    override fun createEntitySorters(): List<AOHelper.Sort> = listOf(
        aoHelper.ascending("C_PARENT_ID"),
        aoHelper.ascending("ID")
    )

    /**
     * Returns no filter, so no column filter is applied to calendars in any backup context.
     */
    override fun createEntityFilter(ctx: BackupContext): AOLongColumnFilter? = null

    private fun loadExistingCalendars(): List<CalendarEntityDto> {
        try {
            return aoHelper.find(entityClass).map { fromAO(it) }
        } catch (e: Exception) {
            Companion.logger.error("Failed to load calendars", e)
            val message = I18nText("s.gantt.backup.restore.calendars.load.error", e.message)
            throw BackupException(message, e)
        }
    }

    override fun afterRestore() {
        aoCalendarManager.initializeCalendarsAndDefaultConfig()
    }
}
