package com.almworks.structure.gantt.sandbox.effector

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to InternalField.Companion.asLong; the receiver must be that companion or invoke
 * throws ClassCastException.
 */
internal class InternalFieldRapidViewClosure(receiver: Any?): FunctionReferenceImpl(1, receiver, InternalField.Companion::class.java, "asLong", "asLong(Ljava/lang/Object;)J", 0), Function1<Any, Long> { override fun invoke(p0: Any): Long {
             return (receiver as InternalField.Companion).asLong(p0)
        } }
