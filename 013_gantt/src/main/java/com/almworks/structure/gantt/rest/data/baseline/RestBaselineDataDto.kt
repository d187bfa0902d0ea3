package com.almworks.structure.gantt.rest.data.baseline

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType

/**
 * The REST form of a baseline's data: [type] tells the client which kind it is ("snapshot" or
 * "jira-based"); each kind holds its own name and the rest of its data.
 */
@XmlAccessorType(XmlAccessType.FIELD)
abstract class RestBaselineDataDto(@Suppress("UNUSED_PARAMETER") name: String, val type: String) : RestBaselineData
