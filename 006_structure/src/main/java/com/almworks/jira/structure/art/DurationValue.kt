/*
 * Holds a duration field value as a count of milliseconds of type DURATION, and sends that number
 * to JSON as it is.
 */
package com.almworks.jira.structure.art

import com.almworks.jira.structure.art.storage.ArtificialTaskFieldValueType

import java.time.Duration

data class DurationValue(
    override val value: Long
) : ArtificialTaskFieldValue() {

    override val type: ArtificialTaskFieldValueType = ArtificialTaskFieldValueType.DURATION

    override fun toJsonParam() = value

    /**
     * Rebuilds a Duration from the stored milliseconds, so 90000 gives 90 seconds.
     */
    fun toDuration(): Duration = Duration.ofMillis(value)
}
