/*
 * Declares operations on named baselines of a gantt: listing, lookup, creation, renaming, removal,
 * reading their data, checking access, and converting that data to and from a string. Every method
 * except parse and serialize declares GanttException.
 */
package com.almworks.structure.gantt.baseline

import com.almworks.structure.gantt.exception.GanttException

interface BaselineManager {
    @Throws(GanttException::class)
    fun list(ganttId: Long): List<BaselineInfo>
    @Throws(GanttException::class)
    operator fun get(baselineId: Long): BaselineInfo
    @Throws(GanttException::class)
    fun create(ganttId: Long, name: String, data: BaselineDataDto): BaselineInfo
    @Throws(GanttException::class)
    fun rename(baselineId: Long, name: String): Pair<BaselineInfo, BaselineInfo>
    @Throws(GanttException::class)
    fun remove(baselineId: Long): BaselineInfo

    @Throws(GanttException::class)
    fun getData(baselineId: Long): BaselineDataDto

    @Throws(GanttException::class)
    fun isAccessible(subject: BaselinePermissionSubject, permission: BaselinePermission): Boolean

    /**
     * Returns a nullable result rather than declaring GanttException like the methods above.
     */
    fun parse(baselineData: String): BaselineDataDto?
    fun serialize(baselineData: BaselineDataDto): String
}
