package com.almworks.jira.structure.art

import com.atlassian.jira.issue.IssueInputParameters
import com.atlassian.jira.util.ErrorCollection

/**
 * Stores and updates [ArtificialTaskFieldValue]s.
 */
interface ArtificialTaskManager {
    /**
     * Gets the artificial task with the given [id].
     */
    fun getTask(id: Long): ArtificialTask

    /**
     * Updates [ArtificialTaskFieldValue]s of the artificial task with the given [id].
     *
     * @param id The ID of the artificial task.
     * @param iip The issue input parameters with the new values.
     * @return An error collection containing the errors that occurred during the update.
     */
    fun updateTask(id: Long, iip: IssueInputParameters): ErrorCollection

    /**
     * Updates [ArtificialTaskFieldValue]s of the artificial task with the given [id].
     *
     * @param id The ID of the artificial task.
     * @param request List of [UpdateTaskRequest] defining the changes to apply.
     * @return An error collection containing the errors that occurred during the update.
     */
    fun updateTask(id: Long, request: List<UpdateTaskRequest>): ErrorCollection

}
