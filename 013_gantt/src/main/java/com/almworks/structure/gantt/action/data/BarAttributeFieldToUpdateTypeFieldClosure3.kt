/*
 * A singleton reference to the type property of BarAttributesAO, whose get reads that field from
 * the receiver it is given.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.structure.gantt.storage.entity.BarAttributesAO

import kotlin.jvm.internal.PropertyReference1Impl

internal object BarAttributeFieldToUpdateTypeFieldClosure3 : PropertyReference1Impl(
    BarAttributesAO::class.java,
    "type",
    "getType()Ljava/lang/String;",
    0
) {
    /**
     * A receiver that is not a BarAttributesAO throws ClassCastException here.
     */
    override fun get(receiver: Any?): Any? = (receiver as BarAttributesAO).type
}
