package com.almworks.structure.gantt.rest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

/**
 * The body of a sandbox history page request (`POST /sandboxHistory/{id}`): the page starts before
 * [offsetTimestamp], or at the latest entry when it is left out.
 */
@XmlRootElement
class SandboxHistoryRequest {
    /**
     * Boxed, so a field left out of the body stays null and does not become 0.
     */
    @XmlElement
    var offsetTimestamp: Long? = null
}
