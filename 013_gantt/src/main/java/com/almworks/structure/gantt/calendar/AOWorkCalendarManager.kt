package com.almworks.structure.gantt.calendar

import com.almworks.jira.structure.api.i18n.JiraI18n
import com.almworks.jira.structure.api.util.JsonUtil
import com.almworks.structure.gantt.config.AOGanttConfigBeanManager
import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.jira.config.properties.ApplicationProperties
import net.java.ao.DBParam
import net.java.ao.Query
import java.util.Optional

/** The application property that holds the id of the standard calendar (the one [create8hoursCalendar] made). */
private const val STANDARD_CALENDAR_PROPERTY = "structure.gantt.calendar.standard"

/**
 * The work calendars, stored in the add-on's table [WorkCalendarAO.TABLE]. A calendar with a parent takes the
 * parent's week when it defines none of its own, and the parent's dated days that it does not define again.
 */
class AOWorkCalendarManager(
    private val ao: ActiveObjects,
    private val applicationProperties: ApplicationProperties,
    private val configManager: AOGanttConfigBeanManager
) : WorkCalendarManager, WorkCalendarProvider {
    override fun createCalendar(name: String, description: String?, data: String, parent: Long): Long {
        // Id 0 marks a calendar not yet stored.
        validator().validate(name, data, parent, 0L)
        val entity = ao.create(WorkCalendarAO::class.java,
            DBParam(WorkCalendarAO.PARENT_ID, parent),
            DBParam(WorkCalendarAO.NAME, name),
            DBParam(WorkCalendarAO.DEFINITION, data),
            DBParam(WorkCalendarAO.DESCRIPTION, description))
        // ActiveObjects ids are ints; callers work with longs.
        return entity.id.toLong()
    }

    override fun updateCalendar(id: Long, name: String, description: String?, data: String, parent: Long) {
        validator().validate(name, data, parent, id)
        // An unknown or out-of-range id throws instead of creating a calendar.
        val entity = entity(id) ?: throw IllegalArgumentException("No work calendar $id")
        entity.name = name
        entity.description = description
        entity.definition = data
        entity.parentId = parent
        entity.save()
    }

    override fun removeCalendar(id: Long) {
        // An unknown id is ignored. Children keep their parent id; when the parent is gone they
        // load with no parent.
        entity(id)?.let { ao.delete<Int>(it) }
    }

    override fun getChildren(parent: Long): Collection<WorkCalendarBean> =
        ao.find(WorkCalendarAO::class.java, Query.select().where("${WorkCalendarAO.PARENT_ID} = ?", parent).order("ID"))
            .map { it.toBean() }

    override fun getCalendarBean(id: Long): WorkCalendarBean? = entity(id)?.toBean()

    override fun getCalendar(id: Long): WorkCalendar? = getCalendar(id, HashSet())

    /**
     * Falls back first to the standard calendar, then to the built-in 8-hour one, so this never
     * returns null.
     */
    override fun getCalendarOrFallback(id: Long): WorkCalendar =
        getCalendar(id) ?: standardCalendarId.map { getCalendar(it) }.orElse(null) ?: EIGHT_HOURS

    override fun getAllBeans(): Collection<WorkCalendarBean> =
        ao.find(WorkCalendarAO::class.java, Query.select().order("ID")).map { it.toBean() }

    /**
     * A missing or non-numeric property, or one naming a removed calendar, gives empty.
     */
    override fun getStandardCalendarId(): Optional<Long> =
        Optional.ofNullable(applicationProperties.getString(STANDARD_CALENDAR_PROPERTY)?.toLongOrNull())
            .filter { entity(it) != null }

    /** Stores the standard calendar (8 hours a day, Monday to Friday) and answers its id. */
    fun create8hoursCalendar(): Long {
        val id = createCalendar(EIGHT_HOURS.name, EIGHT_HOURS.description, EIGHT_HOURS_DEFINITION, 0L)
        applicationProperties.setString(STANDARD_CALENDAR_PROPERTY, id.toString())
        return id
    }

    /**
     * At the add-on's start and after a restore (the Gantt backup's calendars section): the standard calendar is made
     * when there is none, and the default configuration (on it) when no configuration is stored.
     */
    fun initializeCalendarsAndDefaultConfig() {
        // The standard calendar is made first so that the default configuration can be put on it.
        if (!standardCalendarId.isPresent) create8hoursCalendar()
        configManager.ensureHasDefaultConfig(this)
    }

    /**
     * seen guards against a loop of parents: a calendar met a second time loads as null, so the
     * chain ends there as if it had no parent.
     */
    private fun getCalendar(id: Long, seen: MutableSet<Long>): WorkCalendar? {
        val bean = getCalendarBean(id) ?: return null
        if (!seen.add(id)) return null
        val definition = JsonUtil.fromJson(bean.definition, WorkCalendarDefinition::class.java) ?: return null
        val parent = if (bean.parentId == 0L) null else getCalendar(bean.parentId, seen)
        val own = definition.customDays
        // A dated day of the calendar's own replaces the parent's day of the same date; e.g. own 1
        // May and parent's 1 May and 2 May give own 1 May and parent's 2 May.
        val days = own + parent?.exceptions.orEmpty().filter { inherited -> own.none { it.date == inherited.date } }
        // Only a definition with no week days inherits the parent's week; with no parent its own
        // schedule is used.
        val week = if (definition.weekDays.isEmpty() && parent != null) parent.schedule.toList() else definition.schedule
        return WorkCalendarImpl(bean.id, bean.name, bean.description, week, days.sortedBy { it.date }, null)
    }

    /**
     * Ids outside 1..Int.MAX_VALUE have no entity; the check also keeps toInt from wrapping
     * around.
     */
    private fun entity(id: Long): WorkCalendarAO? =
        if (id <= 0 || id > Int.MAX_VALUE) null else ao.get(WorkCalendarAO::class.java, id.toInt())

    /**
     * The validator walks the parent chain through stored beans.
     */
    private fun validator() = WorkCalendarValidator({ parentId -> getCalendarBean(parentId)?.parentId }, JiraI18n.forCurrentUser())

    private fun WorkCalendarAO.toBean() = WorkCalendarBean(id.toLong(), name, description, definition, parentId)

    companion object {
        // Seven week days: the first five with one time range each, the last two with none.
        private const val EIGHT_HOURS_DEFINITION =
            """{"weekDays":[{"timeRanges":[{"startTimeId":90000,"finishTimeId":170000}]},""" +
                """{"timeRanges":[{"startTimeId":90000,"finishTimeId":170000}]},""" +
                """{"timeRanges":[{"startTimeId":90000,"finishTimeId":170000}]},""" +
                """{"timeRanges":[{"startTimeId":90000,"finishTimeId":170000}]},""" +
                """{"timeRanges":[{"startTimeId":90000,"finishTimeId":170000}]},{"timeRanges":[]},{"timeRanges":[]}]}"""

        /** The standard calendar's form, also the fallback while no calendar is stored. */
        private val EIGHT_HOURS: WorkCalendar = WorkCalendarImpl(0L, "Standard", "8 hours a day, Monday to Friday",
            JsonUtil.fromJson(EIGHT_HOURS_DEFINITION, WorkCalendarDefinition::class.java)!!.schedule, emptyList(), null)
    }
}
