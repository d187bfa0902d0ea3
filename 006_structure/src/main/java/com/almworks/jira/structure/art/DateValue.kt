/*
 * Holds a date-only field value of type DATE, and sends it to JSON as an ISO-8601 text date.
 */
package com.almworks.jira.structure.art

import com.almworks.jira.structure.art.storage.ArtificialTaskFieldValueType

import java.time.LocalDate

data class DateValue(
    override val value: LocalDate
) : ArtificialTaskFieldValue() {

    override val type: ArtificialTaskFieldValueType = ArtificialTaskFieldValueType.DATE

    /**
     * LocalDate.toString gives yyyy-MM-dd for four-digit years; other years get a sign or extra
     * digits.
     */
    override fun toJsonParam(): String = value.toString()
}
