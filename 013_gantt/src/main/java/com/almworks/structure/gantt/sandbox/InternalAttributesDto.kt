/*
 * Holds one bar's internal Gantt attributes as an immutable value that implements
 * InternalBarAttributes. A secondary constructor copies every field from a BarAttributesAO storage
 * entity. As a data class, its equality, hashCode and copy cover all fourteen properties.
 */
package com.almworks.structure.gantt.sandbox

import com.almworks.structure.gantt.attributes.InternalBarAttributes
import com.almworks.structure.gantt.storage.entity.BarAttributesAO

data class InternalAttributesDto(
  override val itemId: String,
  override val type: String?,
  override val manualStart: Long?,
  override val manualFinish: Long?,
  override val milestoneDate: Long?,
  override val estimate: Long?,
  override val maxCapacity: Double?,
  override val isAutoScheduled: Boolean?,
  override val levelingPriority: Int?,
  override val fixedDuration: Long?,
  override val attributeFlags: Long?,
  override val rapidViewId: Long?,
  override val sprintId: Long?,
  override val resource: String?
) : InternalBarAttributes {
  /**
   * Arguments are positional, so reordering the primary parameters without matching this call
   * would silently swap values of the same type, such as manualStart and manualFinish.
   */
  constructor(ao: BarAttributesAO) : this(ao.itemId, ao.type, ao.manualStart, ao.manualFinish, ao.milestoneDate, ao.estimate, ao.maxCapacity, ao.isAutoScheduled, ao.levelingPriority, ao.fixedDuration, ao.attributeFlags, ao.rapidViewId, ao.sprintId, ao.resource)
}
