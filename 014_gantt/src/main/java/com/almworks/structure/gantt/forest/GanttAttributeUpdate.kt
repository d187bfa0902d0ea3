/*
 * Describes a Gantt attribute change: either everything changed, or only the listed rows did.
 */
package com.almworks.structure.gantt.forest

import com.almworks.integers.LongSet
import com.atlassian.annotations.PublicApi

@PublicApi
sealed class GanttAttributeUpdate {
  object Full : GanttAttributeUpdate()
  data class Incremental(val affectedRows: LongSet) : GanttAttributeUpdate()
}
