/*
 * Server-side switches and limits that GanttDarkFeaturesImpl answers from dark-feature properties
 * with defaults.
 */
package com.almworks.structure.gantt.settings

interface GanttServerDarkFeatures {

    fun useOfBizLinkExtractor(): Boolean

    fun updateAuditSize(): Int

    fun doNotCalculateGanttInAttributeThreads(): Boolean

    fun calendarEditLockTimeout(): Long

    fun mauStatisticsTimeout(): Long

    fun forestSizeStatisticsTimeout(): Long

}
