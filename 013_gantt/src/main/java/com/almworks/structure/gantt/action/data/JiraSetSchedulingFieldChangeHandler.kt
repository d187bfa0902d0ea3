/*
 * Writes a new date to a Jira scheduling field for a Gantt row's issue, then confirms the write by
 * reading the field back. The base class resolves the row's issue and field and performs the
 * update. This class formats the value in the logged-in user's picker style. The field's value is
 * read before the write and again after it, through the same attribute values provider. A
 * confirmed write returns the change with its dateTime replaced by the earlier value; a mismatch
 * is logged and reported as an UPDATE_FAILURE.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.event.IssueEventBridge
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.item.ItemResolver
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.action.GanttAttribute
import com.almworks.structure.gantt.attributes.FieldScreenValidator
import com.almworks.structure.gantt.attributes.ManualDateTime
import com.almworks.structure.gantt.attributes.constraintTimestamp
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.almworks.structure.gantt.config.SchedulingField
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.log.warn
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.util.then
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.atlassian.jira.bc.issue.IssueService
import com.atlassian.jira.datetime.DateTimeFormatterFactory
import com.atlassian.jira.datetime.DateTimeStyle
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.reflect.KClass

internal class JiraSetSchedulingFieldChangeHandler(
    rowManager: RowManager,
    issueService: IssueService,
    fieldScreenValidator: FieldScreenValidator,
    itemResolver: ItemResolver,
    issueFieldAttributeRegistry: IssueFieldAttributeRegistry,
    eventBridge: IssueEventBridge,
    ganttManager: GanttManager,
    ganttDarkFeatures: GanttDarkFeatures,
    dateTimeFormatterFactory: DateTimeFormatterFactory
) : AbstractJiraChangeHandler<SetJiraSchedulingFieldChange>(
    rowManager, issueService, fieldScreenValidator, itemResolver, issueFieldAttributeRegistry, eventBridge,
    ganttManager, ganttDarkFeatures
) {

    override val changeType: KClass<SetJiraSchedulingFieldChange> = SetJiraSchedulingFieldChange::class

    /**
     * Formats dates in the logged-in user's date-picker style; used for fields whose isDateOnly is
     * true.
     */
    private val dateFormatter = dateTimeFormatterFactory
        .formatter()
        .forLoggedInUser()
        .withStyle(DateTimeStyle.DATE_PICKER)

    /**
     * Uses the same per-user formatter with the date-time picker style, for fields that also carry
     * a time of day.
     */
    private val dateTimeFormatter = dateFormatter.withStyle(DateTimeStyle.DATE_TIME_PICKER)

    override suspend fun handle(
        change: SetJiraSchedulingFieldChange, context: AttributeChangeContext<AppliedEffectBatch>
    ): Result<SetJiraSchedulingFieldChange> {
        val rowId = change.rowId
        val fieldDesc = change.schedulingField
        val value = change.dateTime
        val resourceZoneId = change.resourceZoneId
        val ganttAttribute = change.ganttAttribute
        val jiraRowInfo = getJiraRowInfo(rowId, fieldDesc.spec, ganttAttribute.i18nKey)
        // An invalid lookup and a valid lookup with no result both return the lookup's own
        // failure, cast to this change's result type.
        return if (jiraRowInfo.isValid) {
            val jiraInfo = jiraRowInfo.result
            if (jiraInfo == null) jiraRowInfo.castToFail()
            else {
                val field = jiraInfo.field
                val issue = jiraInfo.issue
                // A null dateTime is passed to updateField as a null string instead of being
                // formatted.
                val formattedValue =
                    if (value != null) {
                        val formatter = if (fieldDesc.isDateOnly) dateFormatter else dateTimeFormatter
                        formatter.format(value.toDate())
                    }
                    else null
                // This must run before updateField so it captures the prior value, because the
                // same provider is read again afterwards to check the write.
                val oldValue = readRawDateTimeValue(rowId, fieldDesc, context)
                updateField(
                    field,
                    ganttAttribute.i18nKey,
                    issue,
                    formattedValue,
                    context.ganttId
                ).then {
                    // Read the value back to verify that the write took effect
                    val readValue = readDateTimeValue(rowId, fieldDesc, context)
                    // The write succeeds only if both values are null or isEqual accepts them. A
                    // non-null request that reads back as null fails, and so does a null request
                    // that reads back as a date.
                    if ((value == null && readValue == null)
                        || (value != null && isEqual(value, readValue, resourceZoneId, fieldDesc))
                    ) Result.success(change.copy(dateTime = oldValue))
                    else {
                        logger.warn {
                            "Cannot update date time filed of issue: read value $readValue is not as expected after write " +
                                "$value. FieldId: ${field.id}, fieldName: ${field.name}, attribute: $ganttAttribute."
                        }
                        fail(
                            Result.ErrorType.UPDATE_FAILURE,
                            "s.gantt.update.field.failure.unknown",
                            field.name,
                            getGanttAttrName(ganttAttribute.i18nKey)
                        )
                    }
                }
            }
        } else jiraRowInfo.castToFail()
    }

    /**
     * Converts the read value into the resource zone, then tests it with the field's Jira update
     * validator built from the expected value. A null read value, or a conversion that yields no
     * dateTime, gives false.
     */
    private fun isEqual(
        expected: ZonedDateTime,
        actual: ManualDateTime?,
        resourceZoneId: ZoneId,
        fieldDesc: SchedulingField
    ): Boolean {
        val actualInResourceTZ = actual?.let { fieldDesc.convertToResourceZone(actual, resourceZoneId) }?.dateTime
        return actualInResourceTZ?.let {
            fieldDesc.getUpdateValidatorJira(expected, resourceZoneId).test(actualInResourceTZ)
        } ?: false
    }

    /**
     * Takes the row's attribute value, passes it through constraintTimestamp, treats the result as
     * epoch milliseconds, and converts it with fromJira. A null at any step gives null.
     */
    private fun readDateTimeValue(
        rowId: Long,
        schedulingField: SchedulingField,
        context: AttributeChangeContext<AppliedEffectBatch>
    ): ManualDateTime? {
        val timestamp = context.attributeValuesProvider.get(rowId, schedulingField.spec)

        val constraintTimestamp = timestamp?.let { com.almworks.structure.gantt.attributes.constraintTimestamp(it) }
        val value: Instant? = constraintTimestamp?.let { Instant.ofEpochMilli(constraintTimestamp) }
        return value?.let { schedulingField.fromJira(it) }
    }

    /**
     * Follows the same path as readDateTimeValue but ends in rawJiraValue. That gives the
     * ZonedDateTime form that the returned change stores as dateTime.
     */
    private fun readRawDateTimeValue(
        rowId: Long,
        schedulingField: SchedulingField,
        context: AttributeChangeContext<AppliedEffectBatch>
    ): ZonedDateTime? {
        val timestamp = context.attributeValuesProvider.get(rowId, schedulingField.spec)

        val constraintTimestamp = timestamp?.let { com.almworks.structure.gantt.attributes.constraintTimestamp(it) }
        val value: Instant? = constraintTimestamp?.let { Instant.ofEpochMilli(constraintTimestamp) }
        return value?.let { schedulingField.rawJiraValue(it) }
    }

}
