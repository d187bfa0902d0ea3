/*
 * Holds two sprint flags for REST transfer: whether relevant sprints are enabled and whether
 * sprint dates are generated.
 */
package com.almworks.structure.gantt.rest.data

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement
import kotlin.jvm.JvmStatic

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestSprintParams(
        val relevantSprintsEnabled: Boolean,
        val generateSprintsDates: Boolean
) {
    companion object {
        /**
         * Both parameters are Booleans in constructor order, so swapping the arguments would flip
         * the two flags without any error.
         */
        @JvmStatic fun of(relevantSprintsEnabled: Boolean, generateSprintsDates: Boolean): RestSprintParams {
            return RestSprintParams(relevantSprintsEnabled, generateSprintsDates)
        }
    }
}
