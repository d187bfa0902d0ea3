package com.almworks.structure.gantt.sandbox.effector

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to InternalField.Companion.asLong, bound to the given receiver; invoke casts
 * the receiver back to the companion.
 */
internal class InternalFieldMilestoneDateClosure(receiver: Any?): FunctionReferenceImpl(1, receiver, InternalField.Companion::class.java, "asLong", "asLong(Ljava/lang/Object;)J", 0), Function1<Any, Long> { override fun invoke(p0: Any): Long {
             return (receiver as InternalField.Companion).asLong(p0)
        } }
