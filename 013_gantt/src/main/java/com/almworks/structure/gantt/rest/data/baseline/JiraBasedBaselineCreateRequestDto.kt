/*
 * Create-request body for a "jira-based" baseline: adds optional start and finish strings and two
 * milestone flags to the inherited gantt id and name.
 */
package com.almworks.structure.gantt.rest.data.baseline

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
class JiraBasedBaselineCreateRequestDto : RestBaselineCreateRequestDto(), JiraBasedBaselineCreateRequest {
    @field:XmlElement
    override var startDate: String? = null
    @field:XmlElement
    override var finishDate: String? = null
    @field:XmlElement
    override var singleStartAsMilestone = false
    @field:XmlElement
    override var singleFinishAsMilestone = false
}
