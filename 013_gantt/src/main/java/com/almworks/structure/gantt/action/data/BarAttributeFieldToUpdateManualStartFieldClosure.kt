/*
 * A singleton two-argument function that writes a nullable Long into a BarAttributesAO entity's
 * manual start, with the entity first and the value second.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.storage.entity.BarAttributesAO
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal object BarAttributeFieldToUpdateManualStartFieldClosure :
  FunctionReferenceImpl(2, BarAttributesAO::class.java, "setManualStart", "setManualStart(Ljava/lang/Long;)V", 0),
  Function2<BarAttributesAO, Long?, Any?> {
  override fun invoke(p0: BarAttributesAO, p1: Long?) {
    // A null value is passed to setManualStart unchanged, and nothing is returned to the caller.
    p0.setManualStart(p1)
  }
}
