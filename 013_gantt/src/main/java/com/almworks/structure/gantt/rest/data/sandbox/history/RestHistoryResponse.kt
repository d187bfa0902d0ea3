/*
 * Wraps the list of history items as the root of a history REST response.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class RestHistoryResponse(val items: List<RestHistoryItem>)
