/*
 * Implements ServiceResult as a holder for errors and warnings, with validity decided only by the
 * errors; the processors add one error for each failing handler.
 */
package com.almworks.structure.gantt.user.anonymize

import com.atlassian.jira.bc.ServiceResult
import com.atlassian.jira.util.ErrorCollection
import com.atlassian.jira.util.SimpleErrorCollection
import com.atlassian.jira.util.SimpleWarningCollection
import com.atlassian.jira.util.WarningCollection

class UserAnonymizeServiceResult : ServiceResult {
    private val warnings = SimpleWarningCollection()
    private val errors = SimpleErrorCollection()

    fun addError(errorMessage: String) {
        errors.addErrorMessage(errorMessage)
    }

    override fun getWarningCollection(): WarningCollection = warnings

    override fun getErrorCollection(): ErrorCollection = errors

    /**
     * Stays valid until the first addError call, and any single error makes it invalid.
     */
    override fun isValid(): Boolean = !errors.hasAnyErrors()
}
