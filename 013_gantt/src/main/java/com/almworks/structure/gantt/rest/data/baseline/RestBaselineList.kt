/*
 * Turns one baseline into a positional array for list responses, so each field is known only by
 * its index.
 */
package com.almworks.structure.gantt.rest.data.baseline

import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.gantt.baseline.BaselineInfo

object RestBaselineList {
    @JvmStatic
    fun toRestArray(baseline: BaselineInfo, recentIndex: Int, editable: Boolean): Array<Any?> {
        // If no user matches the creator key, username and display name are sent as null while the
        // key at index 4 is still sent.
        val user = StructureUtil.getUserByKey(baseline.creator)
        return arrayOf(baseline.id, baseline.ganttId, baseline.createdAt, baseline.name, baseline.creator, user?.username, user?.displayName, recentIndex, editable)
    }
}
