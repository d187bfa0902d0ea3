/*
 * Wraps a LocalDateTime in a DateTimeValue by way of a java.sql.Timestamp.
 */
package com.almworks.jira.structure.art

import java.sql.Timestamp
import java.time.LocalDateTime

internal object ArtificialTaskValuesDateTimePropertySetValueClosure : (LocalDateTime) -> ArtificialTaskFieldValue {
    /**
     * Timestamp.valueOf reads the local date-time in the JVM default time zone.
     */
    override fun invoke(it: LocalDateTime): ArtificialTaskFieldValue = DateTimeValue(Timestamp.valueOf(it))
}
