/*
 * Turns a new fixed duration into issue input parameters that set it on the configured custom
 * field, or into a failed Result with a localized message. Two checks run in order. First, a
 * missing spec or a story-points format counts as not configured. Only after that does a missing
 * field count as read only. On success the caller gets unsaved parameters that leave other field
 * values as they are.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.gantt.config.CustomEstimateFormat
import com.almworks.structure.gantt.estimate.converter.CustomFieldDurationConverter
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.bc.issue.IssueService
import com.atlassian.jira.issue.IssueInputParameters
import com.atlassian.jira.issue.fields.Field
import org.slf4j.Logger
import java.time.Duration

class IssueInputParametersFixedDurationUpdater(
    private val issueService: IssueService,
    private val spec: AttributeSpec<*>?,
    private val format: CustomEstimateFormat<*>,
    private val field: Field?,
    private val converter: CustomFieldDurationConverter<*>
) : FixedDurationUpdater<IssueInputParameters> {
    private val logger: Logger = createLogger()

    override fun update(duration: Duration?): Result<IssueInputParameters> {
        // A story-points format is treated the same as having no fixed duration at all.
        if (spec == null || format == CustomEstimateFormat.STORY_POINTS) {
            logger.debug { "Fixed duration is not configured" }
            return Result.fail(
                Result.ErrorType.UPDATE_FAILURE,
                StructureUtil.getTextInCurrentUserLocale("s.gantt.update.+fixed-duration+.not-configured")
            )
        }

        if (field == null) {
            logger.debug { "Fixed Duration field is read only" }
            return Result.fail(
                Result.ErrorType.UPDATE_FAILURE,
                StructureUtil.getTextInCurrentUserLocale("s.gantt.update.+fixed-duration+.is-read-only")
            )
        }

        val iip = issueService.newIssueInputParameters()
        iip.setSkipScreenCheck(true)
        iip.setRetainExistingValuesWhenParameterNotProvided(true, true)

        // A null duration still reaches the converter, which decides the field string.
        val fieldValue = converter.toFieldValueAsString(duration)
        iip.addCustomFieldValue(field.id, fieldValue)

        return Result.success(iip)
    }

}
