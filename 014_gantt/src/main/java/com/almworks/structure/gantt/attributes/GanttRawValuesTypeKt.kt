/*
 * Defines the format ids and ValueFormat objects for gantt raw value pairs, resource values and
 * sprints, each format bound to its id and value class.
 */
@file:JvmName("GanttRawValuesTypeKt")

package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.ValueFormat

const val RAW_VALUES_FORMAT_ID = "gantt-raw-values"
const val GANTT_SPRINT_FORMAT_ID = "gantt-sprint-values"
const val GANTT_RESOURCE_VALUE_FORMAT_ID = "gantt-resource-raw-value"

/**
 * A class literal cannot carry type arguments, so the cast is unchecked; the format id is the same
 * for every T.
 */
@Suppress("UNCHECKED_CAST")
fun <T> rawValueFormat(): ValueFormat<GanttRawValues<T,T>> = ValueFormat(RAW_VALUES_FORMAT_ID, GanttRawValues::class.java as Class<GanttRawValues<T,T>>)

val RESOURCE_VALUE_FORMAT = ValueFormat(GANTT_RESOURCE_VALUE_FORMAT_ID, GanttResourceValue::class.java)

fun ganttSprintFormat(): ValueFormat<GanttSprint> = ValueFormat(GANTT_SPRINT_FORMAT_ID, GanttSprint::class.java)
