/*
 * Turns a LevelingInfo into a view bean by copying its fields, resolving the stored user key into
 * a RestUser and deciding whether the current user may stop the run.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.structure.commons.rest.data.RestUser
import com.almworks.structure.gantt.log.logger

data class LevelingInfoBean(
    val ganttId: Long,
    val startTimestamp: Long,
    val nodeId: String,
    val version: Long,
    val progress: Byte,
    val user: RestUser,
    val isAllowedToStop: Boolean,
    val startDay: Int,
    val resources: List<String>,
    val options: Map<String, String>
) {

    companion object {

        val logger by logger()

        fun from(levelingInfo: LevelingInfo, pluginHelper: StructurePluginHelper): LevelingInfoBean {
            val ganttId = levelingInfo.ganttId
            val startTimestamp = levelingInfo.startTimestamp
            val nodeId = levelingInfo.nodeId
            val version = levelingInfo.version
            // Copies the mutable progress as it stands at this call, so later updates to the
            // LevelingInfo do not reach the bean.
            val progress = levelingInfo.progress
            // The key names whoever started the run, which need not be the current user.
            val user = RestUser.fromUserKey(levelingInfo.userKey, pluginHelper.user, pluginHelper)
            return LevelingInfoBean(
                ganttId,
                startTimestamp,
                nodeId,
                version,
                progress,
                user,
                isAllowedToStop(levelingInfo, pluginHelper),
                levelingInfo.startDay,
                levelingInfo.resources,
                levelingInfo.options
            )
        }

        // Only admins and the user who started the leveling may stop it
        private fun isAllowedToStop(info: LevelingInfo, pluginHelper: StructurePluginHelper): Boolean {
            // With no current user the safe call gives null, which never equals the non-null
            // userKey, so a non-admin caller without a user gets false.
            return if (!pluginHelper.isAdmin && info.userKey != pluginHelper.user?.key)
                false
            else true
        }
    }
}
