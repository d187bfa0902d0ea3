/*
 * Decides whether a Gantt bar should be leveled: only task bars can qualify, they must carry at
 * least one requested resource when any were requested, and they must pass
 * crossesLevelingStartDate.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttBar

internal class PriorityBasedLevelerLevelGraphBarShouldBeLeveledClosure(
  private val requestedResources: Collection<ItemIdentity>,
  private val request: ApplyResourceLevelingRequest
) : (GanttBar) -> Boolean {

  override fun invoke(bar: GanttBar): Boolean {
    if (bar.barType == BarType.TASK) {
      // An empty requested set skips the resource filter; a null assignment fails because the safe
      // call yields null.
      if (requestedResources.isNotEmpty() && bar.resourceAssignment?.keys?.any { it in requestedResources } != true) {
        return false
      }

      if (crossesLevelingStartDate(request.startDate, bar.startTimestamp, bar.finishTimestamp)) {
        return true
      }
    }

    return false
  }
}
