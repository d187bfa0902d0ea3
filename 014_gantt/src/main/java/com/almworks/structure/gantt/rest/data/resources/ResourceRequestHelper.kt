/*
 * Validates REST resource availability and turns it into a ResourceAvailability. parseAvailability
 * checks the default capacity, sorts the entries by start id and runs checkAvailabilityEntries on
 * them before mapping each entry with AvailabilityEntry.fromRest. Each failure is passed, with a
 * localized message from i18n, to the injected check or checkField callback. The helper carries on
 * after these calls, so those callbacks decide whether a failure stops parsing.
 */
package com.almworks.structure.gantt.rest.data.resources

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.resources.AvailabilityEntry
import com.almworks.structure.gantt.resources.ResourceAvailability
import com.atlassian.annotations.PublicApi
import java.time.LocalDate

/**
 * These are inclusive bounds for each entry's percents value.
 */
private const val MIN_AVAILABILITY = 0

private const val MAX_AVAILABILITY = 100000

@PublicApi
class ResourceRequestHelper(
  private val i18n: I18n,
  private val check: (condition: Boolean, failText: String) -> Unit,
  private val checkField: (condition: Boolean, field: String, failText: String) -> Unit
) {
  /**
   * Null input gives null, and null entries give an empty list rather than null. A default
   * capacity below 1 is reported against the field path availability.defaultCapacity.
   */
  fun parseAvailability(restAvailability: RestResourceAvailability?): ResourceAvailability? {
    if (restAvailability == null) {
      return null
    }

    val defaultAvailability = restAvailability.defaultCapacity
    checkField(defaultAvailability == null || defaultAvailability >= 1,
        "availability.defaultCapacity", i18n.getText("s.gantt.capacity.invalid"))

    val restEntries = restAvailability.entries
    if (restEntries != null) {
      // Sorting by start id lets each entry be checked only against its predecessor. The result
      // keeps this sorted order.
      val entries = restEntries.sortedBy { it.fromDateId }
      checkAvailabilityEntries(entries)
      return ResourceAvailability(
        defaultAvailability,
        entries.map { e -> AvailabilityEntry.fromRest(e) }
      )
    } else {
      return ResourceAvailability(defaultAvailability, listOf())
    }
  }

  private fun checkAvailabilityEntries(entries: List<RestAvailabilityEntry>) {
    var lastEntryEndDate: LocalDate? = null
    var lastEntryIsOpenEnded = false
    // This stays true only while every entry so far is zero percent and each one joins the one
    // before it. An empty list starts it as false, so an empty list never fails the final zero
    // check.
    var cumulativelyZeroAvailability = entries.isNotEmpty()
    var newZeroAvailabilityStart: LocalDate? = null
    for (entry in entries) {
      val fromDate = CalendarUtils.toLocalDate(entry.fromDateId)
      val toDate = CalendarUtils.toLocalDate(entry.toDateId)
      check(fromDate != null || toDate != null, i18n.getText("s.gantt.resource-config.dialog.availability.dates.empty"))
      val percents = entry.percents
      check(MIN_AVAILABILITY <= percents && MAX_AVAILABILITY >= percents, i18n.getText("s.gantt.resource-config.dialog.availability.percents.out-of-range", "$MIN_AVAILABILITY", "$MAX_AVAILABILITY"))

      // Once an entry has no end date, any later entry overlaps it.
      check(!lastEntryIsOpenEnded, i18n.getText("s.gantt.resource-config.dialog.availability.dates.intersect"))
      // Neither date may fall before the previous entry's end date; a date equal to that end
      // passes.
      check(
          lastEntryEndDate == null
              || (fromDate == null || !(lastEntryEndDate.isAfter(fromDate)))
              && (toDate == null || !(lastEntryEndDate.isAfter(toDate))),
          i18n.getText("s.gantt.resource-config.dialog.availability.dates.intersect"))

      lastEntryEndDate = toDate
      lastEntryIsOpenEnded = toDate == null
      if (entry.percents > 0) {
        cumulativelyZeroAvailability = false
        continue
      }
      if (!cumulativelyZeroAvailability) {
        continue
      }
      if (toDate != null) {
        if (fromDate == null) {
          // 0 till a date ⇒ new 0 range
          newZeroAvailabilityStart = toDate
        } else if (newZeroAvailabilityStart == null) {
          // last positive avail range is open ended and new zero availability starts later than start
          cumulativelyZeroAvailability = false
        }
      }
      if (fromDate != null) { // has a starting date
        val newZeroAvailEndDay = fromDate.minusDays(1)
        // For example, a zero entry ending on D followed by a zero entry starting on D+1 continues
        // the chain, which now runs to the new entry's end.
        if (newZeroAvailEndDay == newZeroAvailabilityStart) {
          // 0 from N to N-1 ⇒ 0 from newZeroStart to N
          newZeroAvailabilityStart = toDate
        } else {
          cumulativelyZeroAvailability = false
        }
      } else {
        newZeroAvailabilityStart = toDate
      }
    }
    // This rejects lists that are zero from an open start through an open end, such as zero until
    // D followed by zero from D+1 with no end. Zero only from some date onward passes.
    check(!cumulativelyZeroAvailability || !lastEntryIsOpenEnded, i18n.getText("s.gantt.resource-config.dialog.availability.zero"))
  }
}
