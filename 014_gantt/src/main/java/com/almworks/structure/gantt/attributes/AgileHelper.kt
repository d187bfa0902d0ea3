package com.almworks.structure.gantt.attributes

/**
 * Reports which agile sprint features are available.
 */
interface AgileHelper {
    /**
     * Whether sprints are enabled.
     */
    val isSprintsEnabled: Boolean

    /**
     * Whether relevant sprints are enabled.
     */
    val isRelevantSprintsEnabled: Boolean
}
