/*
 * Internal contract for managing a gantt's baselines. Its operations list, read, create, rename
 * and remove baselines, load and update their data, and check access, with all of these able to
 * throw GanttException. It also converts baseline data to and from strings.
 */
package com.almworks.structure.gantt.baseline

import com.almworks.structure.gantt.exception.GanttException
import kotlin.Pair

interface BaselineManagerInternal {
    /** List baselines, without their data loaded */
    @Throws(GanttException::class)
    fun list(ganttId: Long): List<BaselineInfo>
    @Throws(GanttException::class)
    fun get(baselineId: Long): BaselineInfo
    @Throws(GanttException::class)
    fun create(ganttId: Long, name: String, params: BaselineCreateParams): BaselineInfo
    @Throws(GanttException::class)
    fun rename(baselineId: Long, name: String): Pair<BaselineInfo, BaselineInfo>
    @Throws(GanttException::class)
    fun remove(baselineId: Long): BaselineInfo
    @Throws(GanttException::class)
    fun getData(baselineId: Long): BaselineDataDto
    @Throws(GanttException::class)
    fun update(baselineId: Long, update: BaselineUpdateParams)
    /**
     * Same signature as BaselineAccessChecker.isAccessible, but declared to throw GanttException.
     */
    @Throws(GanttException::class)
    fun isAccessible(subject: BaselinePermissionSubject, permission: BaselinePermission): Boolean
    /**
     * The result is nullable, so callers must handle a null BaselineDataDto.
     */
    fun parse(baselineData: String): BaselineDataDto?
    fun serialize(baselineData: BaselineDataDto): String
}
