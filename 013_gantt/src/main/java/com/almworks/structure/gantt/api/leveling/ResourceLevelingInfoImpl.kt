package com.almworks.structure.gantt.api.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.leveling.LevelingInfoBean
import com.atlassian.jira.user.util.UserManager
import java.time.LocalDate

data class ResourceLevelingInfoImpl(
  override val ganttId: Long,
  override val startDate: LocalDate,
  override val nodeId: String,
  override val version: Long,
  override val progress: Byte,
  override val user: String,
  override val resources: List<LevelingResource>,
  override val options: Map<String, String>
): ResourceLevelingInfo {

  companion object {
    /**
     * Builds the public view of an active leveling run, resolving each resource identity to its
     * string id.
     */
    fun of(levelingInfo: LevelingInfoBean, userManager: UserManager): ResourceLevelingInfo {
      // An unparseable start day fails the whole conversion rather than yielding a null date.
      val startDay = CalendarUtils.toLocalDate(levelingInfo.getStartDay()) ?: throw IllegalArgumentException("Can't parse leveling start date")
      val user: String = levelingInfo.getUser().userKey
      val resources = levelingInfo.getResources().map {
        val key: String = ItemIdentity.parse(it).stringId
        // A key that resolves to a Jira user becomes USER; any other key, including an unknown
        // one, is treated as TEAM.
        val type = if (userManager.getUserByKey(key) != null) {
          LevelingResourceType.USER
        } else {
          LevelingResourceType.TEAM
        }
        LevelingResourceImpl(key, type)
      }
      return ResourceLevelingInfoImpl(levelingInfo.getGanttId(), startDay, levelingInfo.getNodeId(), levelingInfo.getVersion(), levelingInfo.getProgress(), user, resources, levelingInfo.getOptions())
    }
  }
}
