/*
 * Common base of baseline-create request bodies, holding the gantt id and the baseline name.
 */
package com.almworks.structure.gantt.rest.data.baseline

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import javax.xml.bind.annotation.XmlElement

/**
 * Jackson reads the "type" property to choose the class: "snapshot" gives
 * SnapshotBaselineCreateRequestDto and "jira-based" gives JiraBasedBaselineCreateRequestDto.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(JsonSubTypes.Type(SnapshotBaselineCreateRequestDto::class, name = "snapshot"), JsonSubTypes.Type(JiraBasedBaselineCreateRequestDto::class, name = "jira-based"))
sealed class RestBaselineCreateRequestDto : RestBaselineCreateRequest {
    /**
     * If the body omits these fields, ganttId stays 0 and name stays empty.
     */
    @field:XmlElement
    override var ganttId = 0L
    @field:XmlElement
    override var name = ""
}
