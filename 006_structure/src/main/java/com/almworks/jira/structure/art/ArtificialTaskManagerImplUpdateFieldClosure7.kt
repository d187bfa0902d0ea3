/*
 * A readable and writable reference to the originalEstimate duration of one ArtificialTaskValues
 * object, so field-update code can get and set it.
 */
package com.almworks.jira.structure.art

import java.time.Duration

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ArtificialTaskManagerImplUpdateFieldClosure7(receiver: Any?) : MutablePropertyReference0Impl(
    receiver,
    ArtificialTaskValues::class.java,
    "originalEstimate",
    "getOriginalEstimate()Ljava/time/Duration;",
    0
) {
    override fun get(): Any? = (receiver as ArtificialTaskValues).originalEstimate

    /**
     * Null clears the estimate; a non-Duration value throws.
     */
    override fun set(value: Any?) {
        (receiver as ArtificialTaskValues).originalEstimate = value as Duration?
    }
}
