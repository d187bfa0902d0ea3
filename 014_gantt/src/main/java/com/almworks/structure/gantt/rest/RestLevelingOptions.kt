/*
 * Boolean leveling switches bound from request XML or JSON. Each switch is false when the request
 * omits it.
 */
package com.almworks.structure.gantt.rest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement()
class RestLevelingOptions {
    @XmlElement
    var levelManual = false

    @XmlElement
    var levelResolved = false

    @XmlElement
    var levelInProgress = false

    @XmlElement
    var clearLevelingDelay = false
}
