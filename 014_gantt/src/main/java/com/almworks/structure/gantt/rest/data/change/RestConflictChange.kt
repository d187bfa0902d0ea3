package com.almworks.structure.gantt.rest.data.change

import com.atlassian.annotations.PublicApi

/**
 * Change of a bar conflict.
 */
@PublicApi
interface RestConflictChange : RestBarAttributeChange {
    /**
     * Code of the type of conflict behind this change
     */
    val conflictType: String

    /**
     * Action of this change
     */
    val action: String

    /**
     * Old state of the conflict
     */
    val oldState: RestScheduledState

    /**
     * New state of the conflict
     */
    val newState: RestScheduledState
}
