/*
 * Implements the public leveling API on top of the internal leveling manager. Each call first
 * resolves the gantt by id and throws GanttNotFoundLevelingException when it is absent. It then
 * checks leveling access on the gantt's structure before delegating. The structure id is known
 * only after that lookup, so this order is fixed. Internal results are mapped to API types or to
 * exceptions.
 */
package com.almworks.structure.gantt.api.leveling

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.structure.gantt.action.GanttActionService
import com.almworks.structure.gantt.config.ZoneProvider
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.leveling.ResourceLevelingManagerInternal
import com.almworks.structure.gantt.services.GanttService
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.atlassian.jira.user.util.UserManager

class ResourceLevelingManagerAdapter(
  private val delegate: ResourceLevelingManagerInternal,
  private val ganttManager: GanttManager,
  private val userManager: UserManager,
  internal val i18nProvider: I18nProvider,
  private val actionService: GanttActionService<AppliedEffectBatch>,
  private val zoneProvider: ZoneProvider,
  private val ganttDarkFeatures: GanttDarkFeatures,
  private val ganttService: GanttService
) : ResourceLevelingManager {

  /**
   * The gantt is not looked up here. The builder gets a lookup function that takes an action
   * label, so a not-found failure appears only when the builder calls it.
   */
  override fun createLevelingRun(ganttId: Long): ResourceLevelingRunBuilder {
    return ResourceLevelingRunBuilderImpl(
      { getGantt(ganttId, it) },
      delegate, actionService, zoneProvider, userManager, i18nProvider, ganttDarkFeatures, ganttService
    )
  }

  override fun getLevelingInfo(ganttId: Long): ResourceLevelingInfo? {
    val gantt = getGantt(ganttId, "get")
    checkPermission(gantt.structureId, "get", ganttId)
    val levelingInfo = delegate.getActiveLevelingInfo(gantt)
    // Returns null when the delegate reports no active leveling. Otherwise the bean is converted,
    // which throws if its start day cannot be parsed.
    return levelingInfo?.let { ResourceLevelingInfoImpl.of(it, userManager) }
  }

  override fun stopLeveling(ganttId: Long, version: Long, nodeId: String): Boolean {
    val gantt = getGantt(ganttId, "stop")
    checkPermission(gantt.structureId, "stop", ganttId)
    val operation = delegate.stopLeveling(gantt, nodeId, version)
    // An invalid operation becomes a ResourceLevelingException that carries its error. A valid one
    // yields true only when the result is exactly true, so false or null both give false.
    if (operation.isValid) {
      return operation.result == true
    } else {
      throw ResourceLevelingException(operation.error)
    }
  }

  private fun checkPermission(structureId: Long, action: String, ganttId: Long) {
    if (!delegate.isLevelingAccessible(structureId)) {
      val i18n = i18nProvider.forCurrentUser()
      // The message key is built by appending the action name, such as "stop", to a fixed prefix,
      // and the gantt id is passed as the message argument.
      val message = i18n.getText("s.gantt.public.api.leveling.no-permission.+$action", ganttId)
      throw PermissionDeniedLevelingException(message)
    }
  }

  private fun getGantt(ganttId: Long, action: String): Gantt {
    // When the Optional is empty, it is turned into GanttNotFoundLevelingException, with a message
    // built the same way as in checkPermission.
    return ganttManager.getGantt(ganttId).orElseThrow {
      val i18n = i18nProvider.forCurrentUser()
      val message = i18n.getText("s.gantt.public.api.leveling.no-permission.+$action", ganttId)
      GanttNotFoundLevelingException(message)
    }
  }
}
