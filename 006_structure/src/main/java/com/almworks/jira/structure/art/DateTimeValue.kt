/*
 * Holds a date-time field value as a Timestamp of type DATETIME, and sends it to JSON as epoch
 * milliseconds.
 */
package com.almworks.jira.structure.art

import com.almworks.jira.structure.art.storage.ArtificialTaskFieldValueType

import java.sql.Timestamp

data class DateTimeValue(override val value: Timestamp) : ArtificialTaskFieldValue() {

    override val type: ArtificialTaskFieldValueType = ArtificialTaskFieldValueType.DATETIME

    /**
     * value.time counts milliseconds since the epoch, so 0 means the epoch instant itself.
     */
    override fun toJsonParam() = value.time
}
