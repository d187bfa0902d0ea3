/*
 * A singleton two-argument function that writes a nullable Double into a BarAttributesAO entity's
 * max capacity, with the entity first and the value second.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.storage.entity.BarAttributesAO
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal object BarAttributeFieldToUpdateMaxCapacityFieldClosure :
  FunctionReferenceImpl(2, BarAttributesAO::class.java, "setMaxCapacity", "setMaxCapacity(Ljava/lang/Double;)V", 0),
  Function2<BarAttributesAO, Double?, Any?> {
  override fun invoke(p0: BarAttributesAO, p1: Double?) {
    // A null value is passed to setMaxCapacity unchanged, and nothing is returned to the caller.
    p0.setMaxCapacity(p1)
  }
}
