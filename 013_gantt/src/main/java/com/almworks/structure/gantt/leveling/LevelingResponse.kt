/*
 * Outcome of a leveling request: the data change, the effect pair and, optionally, leveling info.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.action.data.ResourceLevelingDataChange

data class LevelingResponse(val change: ResourceLevelingDataChange, val effectPair: GanttEffectPair, val resourceLevelingInfo: LevelingInfoBean? = null)
