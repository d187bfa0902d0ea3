/*
 * Base of the resource leveling requests. The JSON "action" property picks the apply or clear
 * subclass. Omitted fields keep their defaults: an empty resource list, all-false options and a
 * start date of 0.
 */
package com.almworks.structure.gantt.rest

import javax.xml.bind.annotation.XmlElement

import org.codehaus.jackson.annotate.JsonSubTypes
import org.codehaus.jackson.annotate.JsonTypeInfo

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "action"
)
@JsonSubTypes(
    JsonSubTypes.Type(value = RestApplyResourceLevelingRequest::class, name = "apply"),
    JsonSubTypes.Type(value = RestClearResourceLevelingRequest::class, name = "clear")
)
sealed class RestResourceLevelingRequest {
    @XmlElement
    var resources = listOf<String>()

    @XmlElement
    var options = RestLevelingOptions()

    /**
     * Held as an Int, not a date type, so callers must interpret the number themselves.
     */
    @XmlElement
    var startDate = 0
}
