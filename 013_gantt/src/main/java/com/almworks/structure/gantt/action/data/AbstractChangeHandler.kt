/*
 * Base for attribute change handlers that turns failed changes into localized Result failures. The
 * fail helpers either localize a message key directly, or prefer Jira's collected errors and fall
 * back to a generic not-editable message.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.util.StructureUtil.getTextInCurrentUserLocale
import com.almworks.structure.gantt.GanttUtils.asErrorMessage
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.util.ErrorCollection

abstract class AbstractChangeHandler<C : AttributeChange> : AttributeChangeHandler<C, C, AppliedEffectBatch> {

    private val logger = createLogger()

    /**
     * Localizes messageKey with args in the current user's locale and wraps it as a failure of the
     * given type.
     */
    protected fun <T> fail(errorType: Result.ErrorType, messageKey: String, vararg args: Any): Result<T> =
        Result.fail(errorType, getTextInCurrentUserLocale(messageKey, *args))

    protected fun getGanttAttrName(i18key: String): String =
        getTextInCurrentUserLocale("s.gantt.update.+$i18key+.field")

    protected fun <T> fail(errorType: Result.ErrorType,
                           errorCollection: ErrorCollection,
                           jiraFieldName: String?,
                           ganttAttrKey: String): Result<T> {
        val collectedErrorMessage: String = asErrorMessage(errorCollection)
        // An empty collected message means Jira gave no detail, so a not-editable text naming the
        // Jira field and the Gantt attribute is used instead.
        val errorMessage = collectedErrorMessage.takeIf { it.isNotEmpty() } ?: getTextInCurrentUserLocale("s.gantt.update.issue-not-editable",
                jiraFieldName,
                getGanttAttrName(ganttAttrKey))

        logger.debug { "Change failed: $collectedErrorMessage; $jiraFieldName ${getGanttAttrName(ganttAttrKey)}" }
        return Result.fail(errorType, errorMessage)
    }
}
