package com.almworks.structure.gantt.sandbox.effector

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to InternalField.Companion.asString, so it yields a String where the other
 * closures yield a Long.
 */
internal class InternalFieldResourceClosure(receiver: Any?): FunctionReferenceImpl(1, receiver, InternalField.Companion::class.java, "asString", "asString(Ljava/lang/Object;)Ljava/lang/String;", 0), Function1<Any, String> { override fun invoke(p0: Any): String {
             return (receiver as InternalField.Companion).asString(p0)
        } }
