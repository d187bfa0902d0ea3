/*
 * Holds a stored work calendar's fields, its definition as text.
 */
package com.almworks.structure.gantt.calendar

data class WorkCalendarBean(
  val id: Long,
  val name: String,
  val description: String?,
  val definition: String,
  val parentId: Long
)
