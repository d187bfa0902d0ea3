/*
 * Row changes that ignore or un-ignore a set of conflict types.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.scheduling.ConflictType
import java.util.EnumSet

/**
 * Sealed, so a when over Ignore and UnIgnore is exhaustive.
 */
sealed class ConflictChange(override val rowId: Long) : BarAttributeChange {
  data class Ignore(override val rowId: Long, val types: EnumSet<ConflictType>) : ConflictChange(rowId)
  data class UnIgnore(override val rowId: Long, val types: EnumSet<ConflictType>) : ConflictChange(rowId)
}
