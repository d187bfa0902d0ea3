/*
 * Turns a property reference, passed in as the bound receiver, into a one-argument function that
 * reads that property from a BarAttributesAO and returns it as a nullable String.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.storage.entity.BarAttributesAO

import kotlin.reflect.KProperty1
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to `get` of a property read from BarAttributesAO.
@Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN", "UNCHECKED_CAST")
internal class BarAttributeFieldToUpdateTypeFieldClosure2(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    KProperty1::class.java,
    "get",
    "get(Ljava/lang/Object;)Ljava/lang/Object;",
    0
), Function1<BarAttributesAO, Any?> {
    /**
     * The receiver must be a KProperty1 over BarAttributesAO whose value is a String or null;
     * anything else fails one of the casts with ClassCastException.
     */
    override fun invoke(p1: BarAttributesAO) = (receiver as KProperty1<BarAttributesAO, *>).get(p1) as String?
}
