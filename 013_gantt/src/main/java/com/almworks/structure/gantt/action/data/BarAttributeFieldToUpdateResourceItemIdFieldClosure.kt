/*
 * A singleton two-argument function that writes a nullable String into a BarAttributesAO entity
 * through setResource, with the entity first and the value second.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.storage.entity.BarAttributesAO
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal object BarAttributeFieldToUpdateResourceItemIdFieldClosure :
  FunctionReferenceImpl(2, BarAttributesAO::class.java, "setResource", "setResource(Ljava/lang/String;)V", 0),
  Function2<BarAttributesAO, String?, Any?> {
  override fun invoke(p0: BarAttributesAO, p1: String?) {
    // A null value is passed to setResource unchanged, and nothing is returned to the caller.
    p0.setResource(p1)
  }
}
