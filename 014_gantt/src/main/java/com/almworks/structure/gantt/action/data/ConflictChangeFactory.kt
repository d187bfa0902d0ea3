/*
 * Builds conflict-ignore changes for a row, returned as BarAttributeChange values.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.scheduling.ConflictType
import java.util.EnumSet

interface ConflictChangeFactory {
  suspend fun ignore(rowId: Long, types: EnumSet<ConflictType>) : BarAttributeChange
  suspend fun unignore(rowId: Long, types: EnumSet<ConflictType>) : BarAttributeChange
  /**
   * Overload without types may return null, so callers must handle getting no change.
   */
  suspend fun unignore(rowId: Long) : BarAttributeChange?
}
