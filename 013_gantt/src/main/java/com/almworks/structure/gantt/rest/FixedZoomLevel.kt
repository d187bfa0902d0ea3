/*
 * Lists fixed zoom levels, each paired with its string key.
 */
package com.almworks.structure.gantt.rest

enum class FixedZoomLevel(
  val key: String,
) {
  HOURS("hours"),
  DAYS("days"),
  WEEKS("weeks"),
  MONTHS("months"),
  QUARTERS("quarters"),
  HALF_YEARS("halfYears"),
  YEARS("years")
}
