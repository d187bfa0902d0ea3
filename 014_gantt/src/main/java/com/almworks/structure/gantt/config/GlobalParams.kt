/*
 * Read-only accessors for global Gantt settings, where getProgressSpec is the only one that may
 * return null.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.precision.Precision

import java.time.ZoneId

interface GlobalParams {
    fun getTreatParentsAsGroups(): Boolean
    fun getAllowZeroDurationMilestones(): Boolean
    fun getViewCalendarId(): Long
    fun getResourceCapacity(): Double
    fun getResourceTimeZone(): ZoneId
    fun getResourceCalendarId(): Long
    fun getPrecision(): Precision
    fun getProgressSpec(): AttributeSpec<Number>?
    fun getFiscalYearStartMonth(): Long
}
