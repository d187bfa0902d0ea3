/*
 * Turns a new estimate into Jira issue input parameters that write it to one custom field, or into
 * a failed Result when no writable field exists; the parameters are returned unsaved.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.gantt.estimate.converter.CustomFieldDurationConverter
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.bc.issue.IssueService
import com.atlassian.jira.issue.IssueInputParameters
import com.atlassian.jira.issue.fields.Field
import org.slf4j.Logger
import java.time.Duration

class CustomEstimateUpdaterImpl(
    private val field: Field?,
    private val issueService: IssueService,
    private val durationConverter: CustomFieldDurationConverter<*>
) : CustomEstimateUpdater<IssueInputParameters> {
    private val logger: Logger = createLogger()

    override fun update(estimate: Duration?): Result<IssueInputParameters> {
        // A null field means the estimate cannot be written, so the call fails with a localized
        // read-only message instead of building parameters.
        if (field == null) {
            logger.debug { "Custom estimate field is read only" }
            return Result.fail(
                Result.ErrorType.UPDATE_FAILURE,
                StructureUtil.getTextInCurrentUserLocale("s.gantt.update.+custom-estimate+.is-read-only")
            )
        } else {
            val iip = issueService.newIssueInputParameters()
            iip.setSkipScreenCheck(true)
            // Skipping the screen check and keeping existing values of parameters that are not
            // given lets these parameters touch only this one field.
            iip.setRetainExistingValuesWhenParameterNotProvided(true, true)
            // A null estimate is passed to the converter unchanged, and the converter decides the
            // field's string form.
            val fieldValue = durationConverter.toFieldValueAsString(estimate)
            iip.addCustomFieldValue(field.id, fieldValue)
            return Result.success(iip)
        }
    }
}
