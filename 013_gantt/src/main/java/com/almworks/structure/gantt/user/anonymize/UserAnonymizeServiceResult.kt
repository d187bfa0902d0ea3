/*
 * Holds error messages from Gantt user handlers as a Jira ServiceResult.
 */
package com.almworks.structure.gantt.user.anonymize

import com.atlassian.jira.bc.ServiceResult
import com.atlassian.jira.util.ErrorCollection
import com.atlassian.jira.util.SimpleErrorCollection
import com.atlassian.jira.util.SimpleWarningCollection
import com.atlassian.jira.util.WarningCollection

class UserAnonymizeServiceResult() : ServiceResult {
    private val warnings = SimpleWarningCollection()
    private val errors = SimpleErrorCollection()

    fun addError(errorMessage: String) {
        errors.addErrorMessage(errorMessage)
    }

    override fun getWarningCollection(): WarningCollection = warnings

    /**
     * Returns the live collection, so later addError calls show up in it.
     */
    override fun getErrorCollection(): ErrorCollection = errors

    /**
     * The result counts as valid until addError is called once; warnings are not consulted.
     */
    override fun isValid(): Boolean = !errors.hasAnyErrors()
}
