/*
 * Exposes leveling state through the ResourceLevelingInfo interface as an immutable data class.
 * The companion factory converts an internal LevelingInfoBean into it. It parses the start day,
 * takes the user's key and classifies each resource as a user or a team.
 */
package com.almworks.structure.gantt.api.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.leveling.LevelingInfoBean
import com.atlassian.jira.user.util.UserManager
import java.time.LocalDate

data class ResourceLevelingInfoImpl(
  private val ganttId: Long,
  private val startDate: LocalDate,
  private val nodeId: String,
  private val version: Long,
  private val progress: Byte,
  private val user: String,
  private val resources: List<LevelingResource>,
  private val options: Map<String, String>
): ResourceLevelingInfo {
  override fun getGanttId(): Long = ganttId
  override fun getStartDate(): LocalDate = startDate
  override fun getNodeId(): String = nodeId
  override fun getVersion(): Long = version
  override fun getProgress(): Byte = progress
  override fun getUser(): String = user
  override fun getResources(): List<LevelingResource> = resources
  override fun getOptions(): Map<String, String> = options

  companion object {
    fun of(levelingInfo: LevelingInfoBean, userManager: UserManager): ResourceLevelingInfo {
      // A start day that CalendarUtils cannot turn into a LocalDate stops the conversion with
      // IllegalArgumentException, so no partial result is built.
      val startDay = CalendarUtils.toLocalDate(levelingInfo.startDay) ?: throw IllegalArgumentException("Can't parse leveling start date")
      val user: String = levelingInfo.user.userKey
      val resources = levelingInfo.resources.map {
        // Each resource string is parsed as an item identity. When the parsed identity has no
        // string id, the raw string itself becomes the key.
        val key: String = ItemIdentity.parse(it).stringId ?: it
        // Classification is by lookup only. A key that matches an existing Jira user is USER, and
        // every other key, including unknown ones, becomes TEAM.
        val type = if (userManager.getUserByKey(key) != null) {
          LevelingResourceType.USER
        } else {
          LevelingResourceType.TEAM
        }
        LevelingResourceImpl(key, type)
      }
      return ResourceLevelingInfoImpl(levelingInfo.ganttId, startDay, levelingInfo.nodeId, levelingInfo.version, levelingInfo.progress, user, resources, levelingInfo.options)
    }
  }
}
