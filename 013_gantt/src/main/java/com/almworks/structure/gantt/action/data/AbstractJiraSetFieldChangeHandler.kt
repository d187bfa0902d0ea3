/*
 * Template for handlers that set one Jira field and return a change that restores the old value.
 * handle reads the value before and after the write, so it can detect a write that Jira accepted
 * but that did not change the value. Subclasses supply parameter extraction, value reading and
 * revert construction.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.event.IssueEventBridge
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.item.ItemResolver
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.attributes.FieldScreenValidator
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.log.warn
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.atlassian.jira.bc.issue.IssueService

abstract class AbstractJiraSetFieldChangeHandler<T : BarAttributeChange>(
    rowManager: RowManager,
    issueService: IssueService,
    fieldScreenValidator: FieldScreenValidator,
    itemResolver: ItemResolver,
    issueFieldAttributeRegistry: IssueFieldAttributeRegistry,
    eventBridge: IssueEventBridge,
    ganttManager: GanttManager,
    ganttDarkFeatures: GanttDarkFeatures
) : AbstractJiraChangeHandler<T>(rowManager, issueService, fieldScreenValidator, itemResolver, issueFieldAttributeRegistry, eventBridge, ganttManager, ganttDarkFeatures) {

    override suspend fun handle(
        change: T,
        context: AttributeChangeContext<AppliedEffectBatch>
    ): Result<T> {
        val changeParams = extractParams(change)
        val (rowId, spec, value, ganttAttr) = changeParams

        val jiraInfoResult = getJiraRowInfo(rowId, spec, ganttAttr.i18nKey)
        val (field, issue) = jiraInfoResult.result ?: return jiraInfoResult.castToFail()

        // The old value is read before the update, because the revert change must carry it.
        val oldValue = readValue(rowId, spec, context)

        val updateResult = updateField(field, ganttAttr.i18nKey, issue, value, context.ganttId)

        // The value is read again after the write to confirm that it took effect.
        val readBackValue = readValue(rowId, spec, context)
        // A valid update whose read-back differs from the written value still fails. For example,
        // writing "5" and reading back "7" gives UPDATE_FAILURE.
        return if (updateResult.isValid && !isEqualValues(value, readBackValue)) {
            logger.warn {
                "Cannot update issue: read value $readBackValue is not as expected after write $value. " +
                        "FieldId: ${field.id}, fieldName: ${field.name}, attribute: $ganttAttr."
            }
            fail(Result.ErrorType.UPDATE_FAILURE, "s.gantt.update.field.failure.unknown", field.name, getGanttAttrName(ganttAttr.i18nKey))
        } else {
            // flatMap turns the update result into the revert change, which holds the value read
            // before the write.
            updateResult.flatMap { Result.success(createRevertChange(change, oldValue)) }
        }
    }

    // Template methods
    protected abstract fun extractParams(change: T): ChangeParams

    /**
     * Used twice in handle, once before the write and once after, so it must reflect the issue's
     * current state.
     */
    protected abstract fun readValue(
        rowId: Long,
        spec: AttributeSpec<*>,
        context: AttributeChangeContext<AppliedEffectBatch>
    ): String?

    protected abstract fun createRevertChange(change: T, oldValue: String?): T

    /**
     * Values are trimmed, and null, empty and blank are all treated as null. So " 5 " equals "5",
     * and "" equals " " and null.
     */
    private fun isEqualValues(actual: String?, expected: String?): Boolean {
        return actual?.trim().takeUnless { it.isNullOrBlank() } == expected?.trim().takeUnless { it.isNullOrBlank() }
    }
}
