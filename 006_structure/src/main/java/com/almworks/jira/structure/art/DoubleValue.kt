/*
 * Holds a numeric field value as a Double of type NUMERIC, and passes the number to JSON as it is.
 */
package com.almworks.jira.structure.art

import com.almworks.jira.structure.art.storage.ArtificialTaskFieldValueType

data class DoubleValue(override val value: Double) : ArtificialTaskFieldValue() {
    override val type: ArtificialTaskFieldValueType = ArtificialTaskFieldValueType.NUMERIC

    override fun toJsonParam() = value
}
