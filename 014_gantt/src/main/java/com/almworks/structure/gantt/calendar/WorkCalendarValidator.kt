/*
 * Checks a work calendar's name, parent chain and JSON definition before it is accepted, throwing
 * InvalidCalendarException at the first failure. Each exception carries the failing property key
 * and a localized message. validate runs the name checks, then walks up the parents through the
 * injected lookup to reject cycles and unknown parents, then checks the definition. The definition
 * must parse, must have work time when there is no parent, and must have unique exception dates;
 * the isNonEmpty extension decides what counts as a working day.
 */
package com.almworks.structure.gantt.calendar

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.jira.structure.api.util.JsonUtil
import com.atlassian.annotations.PublicApi
import org.apache.commons.lang3.StringUtils
import org.slf4j.LoggerFactory
import java.time.Duration

/**
 * These keys are the first argument of every InvalidCalendarException, so the caller can tell
 * which field failed.
 */
private const val PROP_NAME = "name"
private const val PROP_DEFINITION = "definition"
private const val PROP_PARENT = "parentCalendarId"

/**
 * A general validator for work calendar data
 * In particular, it catches circular dependencies and ensures proper definition contents
 *
 * @property i18n access to i18n
 * @property getParentCalendarId Fetches the parent calendar id for a given calendar.  Should return null if the
 * provided id is not valid.
 */
@PublicApi
class WorkCalendarValidator(
    private val getParentCalendarId: (parentCalendarId: Long) -> Long?,
    private val i18n: I18n
) {

    fun validate(name: String, definitionString: String, parentCalendarId: Long, id: Long) {
        if (StringUtils.isEmpty(name)) {
            throw InvalidCalendarException(PROP_NAME, i18n.getText("s.gantt.workcalendar.list.create.name.missing"))
        }
        // Length counts UTF-16 chars: 190 passes, 191 fails, and the same limit is put into the
        // message.
        if (name.length > 190) {
            throw InvalidCalendarException(
                PROP_NAME, i18n.getText(
                    "s.gantt.workcalendar.list.create.name.too-long",
                    190.toString()
                )
            )
        }

        // The cycle check runs before the definition is parsed, so a bad parent is reported even
        // when the definition is also bad.
        validateCircularDep(id, parentCalendarId)
        validCalendarDefinition(definitionString, parentCalendarId)
    }

    /**
     * Recursively climbs the parent chain until it reaches 0. For id 5 with parent 7, where
     * lookup(7)=3 and lookup(3)=0, it passes. If lookup(7)=5, the next call sees id == parent and
     * throws the circular error. An id of 0 is a new calendar, which nothing can point back to.
     */
    private fun validateCircularDep(id: Long, parentCalendarId: Long) {
        if (id == 0L || parentCalendarId == 0L) {
            // new calendar, or no parent
            return
        }
        if (id == parentCalendarId) {
            throw InvalidCalendarException(
                PROP_PARENT,
                i18n.getText("s.gantt.workcalendar.list.create.parent.circular")
            )
        }
        // A null result means the lookup found no such calendar, so the parent is reported as not
        // found rather than treated as a root.
        val grandParentCalendarId = getParentCalendarId(parentCalendarId)
        if (grandParentCalendarId == null) {
            throw InvalidCalendarException(
                PROP_PARENT,
                i18n.getText("s.gantt.workcalendar.list.create.parent.not-found")
            )
        } else {
            validateCircularDep(id, grandParentCalendarId)
        }
    }

    private fun validCalendarDefinition(
        definitionString: String,
        parentCalendarId: Long
    ) {
        if (StringUtils.isEmpty(definitionString)) {
            throw InvalidCalendarException(
                PROP_DEFINITION,
                i18n.getText("s.gantt.workcalendar.list.create.definition.missing")
            )
        }
        // A null result from parsing is reported as an invalid definition.
        val definition = JsonUtil.fromJson(definitionString, WorkCalendarDefinition::class.java)
        if (definition == null) {
            throw InvalidCalendarException(
                PROP_DEFINITION,
                i18n.getText("s.gantt.workcalendar.list.create.definition.invalid")
            )
        } else {
            try {
                // Id errors raised while reading the schedules in this block are caught below and
                // turned into definition errors that name the bad id.
                val workSchedule = definition.schedule.asSequence()
                val customDays = definition.customDays.asSequence()
                // The work-time requirement applies only to calendars without a parent; a calendar
                // with a parent may define no work time at all.
                if (parentCalendarId == 0L) {
                    // if there is no parent, we must have at least 1 hour of work time in either for regular schedule or custom days schedule
                    if (workSchedule.none { it.schedule.isNonEmpty() }
                        && customDays.none { it.isNonEmpty() }
                    ) {
                        throw InvalidCalendarException(
                            PROP_DEFINITION,
                            i18n.getText("s.gantt.workcalendar.list.create.definition.no-work")
                        )
                    }
                }
            } catch (e: CalendarUtils.InvalidDateIdException) {
                // The cause is logged only at debug level; the user sees only the localized
                // message.
                logger.debug("Work calendar definition exception", e)
                throw InvalidCalendarException(
                    PROP_DEFINITION,
                    i18n.getText("s.gantt.workcalendar.list.create.definition.invalid.date", e.dateId.toString())
                )
            } catch (e: CalendarUtils.InvalidTimeIdException) {
                logger.debug("Work calendar definition exception", e)
                throw InvalidCalendarException(
                    PROP_DEFINITION,
                    i18n.getText("s.gantt.workcalendar.list.create.definition.invalid.time", e.timeId.toString())
                )
            } catch (e: CalendarUtils.InvalidDateTimeIdException) {
                logger.debug("Work calendar definition exception", e)
                throw InvalidCalendarException(
                    PROP_DEFINITION,
                    i18n.getText("s.gantt.workcalendar.list.create.definition.invalid.datetime", e.dateTimeId.toString())
                )
            }

            val exceptions = definition.exceptions
            if (!exceptions.isNullOrEmpty()) {
                // HashSet.add returns false for a value already seen, so only repeated dates pass
                // the filter. For dates [3, 5, 3, 3] the result is {3}, and at most five
                // duplicates are listed in the message.
                val duplicates = hashSetOf<Int>()
                    .let { existing -> exceptions.asSequence().map { it.date }.filter { !existing.add(it) }.toSet() }
                if (duplicates.isNotEmpty()) {
                    throw InvalidCalendarException(
                        PROP_DEFINITION,
                        i18n.getText(
                            "s.gantt.workcalendar.list.create.definition.invalid.dup-exception-dates",
                            StringUtils.join(duplicates.take(5), ", ")
                        )
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Used only for the debug logging of id exceptions in validCalendarDefinition.
         */
        private val logger = LoggerFactory.getLogger(WorkCalendarValidator::class.java)
    }
}

/**
 * A range of exactly one hour counts as working; a day made only of 59-minute ranges does not.
 */
private fun DaySchedule<TimeRange>.isNonEmpty(): Boolean {
    // a day counts as working if it has at least one range of one hour or more
    return ranges.any { it.duration >= Duration.ofHours(1) }
}
