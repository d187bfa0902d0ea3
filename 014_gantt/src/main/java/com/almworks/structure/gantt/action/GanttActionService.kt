/*
 * Contract for applying user actions or prepared sequence updates to a gantt by its id. Each call
 * returns a Result of the implementation's type.
 */
package com.almworks.structure.gantt.action

import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.UserAction
import com.almworks.structure.gantt.services.Result

interface GanttActionService<T> {

    fun applyUserActions(ganttId: Long, actions: List<UserAction>): Result<T>

    /**
     * Explanation texts for the change and its inverse travel with the updates.
     */
    fun applyDataActions(ganttId: Long,
                         dataActions: List<SequenceUpdate>,
                         explanation: String,
                         inverseExplanation: String): Result<T>

}
