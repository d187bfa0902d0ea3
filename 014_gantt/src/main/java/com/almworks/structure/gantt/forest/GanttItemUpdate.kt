/*
 * Signals which items changed: all of them, or only the identities in the given set.
 */
package com.almworks.structure.gantt.forest

import com.almworks.jira.structure.api.item.ItemIdentity
import com.atlassian.annotations.PublicApi

@PublicApi
sealed class GanttItemUpdate {
  object Full : GanttItemUpdate()
  data class Incremental(val affectedItems : Set<ItemIdentity>) : GanttItemUpdate()
}
