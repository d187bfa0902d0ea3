/*
 * Lets callers read one nullable Double field of a BarAttributesAO entity through a plain
 * one-argument function, with the field picked by whichever property was bound when the object was
 * built.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.storage.entity.BarAttributesAO
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.reflect.KProperty1

// Bound reference to KProperty1.get of the property passed as receiver
internal class BarAttributeFieldToUpdateMaxCapacityFieldClosure2(receiver: Any?) :
  FunctionReferenceImpl(1, receiver, KProperty1::class.java, "get", "get(Ljava/lang/Object;)Ljava/lang/Object;", 0),
  Function1<BarAttributesAO, Any?> {
  /**
   * The cast to KProperty1 is unchecked, so a wrong receiver only fails when invoke runs, not at
   * construction.
   */
  @Suppress("UNCHECKED_CAST")
  override fun invoke(p0: BarAttributesAO): Double? =
    (receiver as KProperty1<BarAttributesAO, Double?>).get(p0)
}
