/*
 * Immutable REST form of a resource availability entry: a span from fromDateId to toDateId with a
 * percents value. Jackson builds it through the annotated constructor using the named JSON
 * properties, while JAXB reads its fields directly.
 */
package com.almworks.structure.gantt.rest.data.resources

import com.almworks.structure.gantt.resources.AvailabilityEntry
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class AvailabilityEntryDto @JsonCreator constructor(
    @param:JsonProperty("fromDateId")
    @get:JsonProperty("fromDateId")
    override val fromDateId: Int,

    @param:JsonProperty("toDateId")
    @get:JsonProperty("toDateId")
    override val toDateId: Int,

    @param:JsonProperty("percents")
    @get:JsonProperty("percents")
    override val percents: Int
) : RestAvailabilityEntry {

    companion object {
        /**
         * Copies the three values as they are, without checking their ranges or whether the dates
         * are in order.
         */
        fun fromModel(entry: AvailabilityEntry) =
            AvailabilityEntryDto(entry.fromDateId, entry.toDateId, entry.percents)
    }

}
