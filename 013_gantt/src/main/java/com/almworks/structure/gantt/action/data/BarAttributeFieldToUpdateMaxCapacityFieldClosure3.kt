/*
 * A singleton property reference to BarAttributesAO.maxCapacity, usable wherever a KProperty1 of
 * that entity is expected.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.storage.entity.BarAttributesAO
import kotlin.jvm.internal.PropertyReference1Impl

internal object BarAttributeFieldToUpdateMaxCapacityFieldClosure3 :
  PropertyReference1Impl(BarAttributesAO::class.java, "maxCapacity", "getMaxCapacity()Ljava/lang/Double;", 0) {
  /**
   * get reads the entity's nullable Double directly, and a non-BarAttributesAO argument makes the
   * cast throw.
   */
  override fun get(receiver0: Any?): Any? = (receiver0 as BarAttributesAO).maxCapacity
}
