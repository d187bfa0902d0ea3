/*
 * A readable and writable reference to the timeSpent duration of one ArtificialTaskValues object,
 * so field-update code can get and set it.
 */
package com.almworks.jira.structure.art

import java.time.Duration

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ArtificialTaskManagerImplUpdateFieldClosure12(receiver: Any?) : MutablePropertyReference0Impl(
    receiver,
    ArtificialTaskValues::class.java,
    "timeSpent",
    "getTimeSpent()Ljava/time/Duration;",
    0
) {
    override fun get(): Any? = (receiver as ArtificialTaskValues).timeSpent

    /**
     * Null clears the time spent; a non-Duration value throws.
     */
    override fun set(value: Any?) {
        (receiver as ArtificialTaskValues).timeSpent = value as Duration?
    }
}
