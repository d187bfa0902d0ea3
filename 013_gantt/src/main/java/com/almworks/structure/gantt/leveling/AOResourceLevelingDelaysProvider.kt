/*
 * Supplies per-row leveling delay attributes for a Gantt's bars from delays loaded through
 * LevelingDelayIO. Requested rows are resolved to GanttIds, all delays are loaded once, and one
 * GanttAttributes is built per resolved row. In a sandbox Gantt, stored delays are also flagged as
 * sandboxed, and cleared ones are marked for clearing. No estimate change is ever accepted.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.integers.LongSet
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.attributes.AttributeFlags
import com.almworks.structure.gantt.attributes.BarAttributeProvider
import com.almworks.structure.gantt.attributes.BarSandboxFlag
import com.almworks.structure.gantt.attributes.ClearAttributeFlag
import com.almworks.structure.gantt.attributes.GanttAttributes
import com.almworks.structure.gantt.attributes.GanttAttributesBuilder
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.services.change.EstimateChange
import com.almworks.structure.gantt.settings.GanttFeature
import com.almworks.structure.gantt.settings.GanttFeatures
import com.almworks.structure.gantt.storage.id.GanttId
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import java.util.HashMap
import org.slf4j.LoggerFactory

/**
 * A stored value that marks a delay as explicitly cleared, as opposed to set. It is never passed
 * on as a real delay.
 */
const val LEVELING_DELAY_CLEAR_VALUE = Long.MIN_VALUE

class AOResourceLevelingDelaysProvider(
  private val gantt: IGantt,
  aoHelper: AOHelper,
  private val itemResolver: GanttItemIdResolver?,
  private val ganttFeatures: GanttFeatures
) : BarAttributeProvider {

  private val levelingDelayIO: LevelingDelayIO = LevelingDelayIO(gantt.id, aoHelper)

  /**
   * Returns an empty map when resource leveling is disabled or there is no resolver. Rows that the
   * resolver does not report get no entry.
   */
  override fun getAttributes(rows: LongSet): Map<Long, GanttAttributes> {
    if (!ganttFeatures.isEnabled(GanttFeature.RESOURCE_LEVELING)) {
      return emptyMap()
    }

    if (itemResolver == null) {
      logger.warn("itemResolver should be initialized when loading attributes!")
      return emptyMap()
    }

    val rowToId = HashMap<Long, GanttId>()
    itemResolver.forAllItems(rows) { rowId, ganttId ->
      rowToId.put(rowId, ganttId)
    }

    val isSandbox = gantt.type == GanttType.SANDBOX
    val delays = levelingDelayIO.load()

    // In a sandbox, a stored delay of 3 gives delay 3 plus the sandboxed flag. A stored
    // LEVELING_DELAY_CLEAR_VALUE gives a null delay, the sandboxed flag and CLEAR_LEVELING_DELAY.
    // Outside a sandbox, the clear value yields only a null delay, and a missing delay gives
    // attributes with no delay and no flags.
    return rowToId.mapValues { entry ->
      val delay = delays.getDelay(entry.value)
      with(GanttAttributesBuilder()) {
        levelingDelay(delay?.takeIf { it != LEVELING_DELAY_CLEAR_VALUE })
        if (isSandbox && delay != null) {
          sandboxFlags(AttributeFlags.of(BarSandboxFlag.LEVELING_DELAY_SANDBOXED))
          if (delay == LEVELING_DELAY_CLEAR_VALUE) {
            attributeFlags(AttributeFlags.of(ClearAttributeFlag.CLEAR_LEVELING_DELAY))
          }
        }
        build()
      }
    }
  }

  /**
   * Leveling delays are read-only here, so every estimate change is refused.
   */
  override fun canApply(change: EstimateChange): Boolean {
    return false
  }

  companion object {
    private val logger = LoggerFactory.getLogger(AOResourceLevelingDelaysProvider::class.java)
  }
}
