/*
 * Builds the updaters that turn Gantt duration changes into Jira issue input parameters, for
 * time-tracking estimates, a custom estimate field or a fixed-duration field. Fields are looked up
 * from attribute specs through the registry. A spec with no field that is not a formula is
 * rejected with an exception. A formula spec instead yields an updater with a null field, which
 * then fails as read only when asked to update. The time-tracking setters share one helper, which
 * creates preconfigured parameters for each call.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.structure.gantt.config.IncorrectAttributeException
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.almworks.structure.gantt.estimate.converter.CustomFieldDurationConverter
import com.almworks.structure.gantt.services.GanttDurationHelper
import com.almworks.structure.gantt.util.GanttAttributeUtils
import com.atlassian.jira.bc.issue.IssueService
import com.atlassian.jira.issue.IssueInputParameters

class EstimateUpdaterFactoryImpl(
    private val issueFieldAttributeRegistry: IssueFieldAttributeRegistry,
    private val issueService: IssueService,
    private val durationHelper: GanttDurationHelper,
    private val i18nProvider: I18nProvider
) : EstimateUpdaterFactory<IssueInputParameters> {
    override fun timeTracking(settings: EstimationSettings): TimeTrackingEstimateUpdater<IssueInputParameters> {
        return TimeTrackingEstimateUpdaterImpl(
            formatEstimate = ::formatEstimate,
            setOriginalEstimate = withNewIssueParameters { p, v -> p.setOriginalEstimate(v) },
            setRemainingEstimate = withNewIssueParameters { p, v -> p.setRemainingEstimate(v) },
            setOriginalAndRemainingEstimate = withNewIssueParameters { p, v -> p.setOriginalAndRemainingEstimate(v, v) },
            settings = settings,
            i18n = i18nProvider.forCurrentUser()
        )
    }

    override fun customField(
        spec: AttributeSpec<*>,
        converter: CustomFieldDurationConverter<*>
    ): CustomEstimateUpdater<IssueInputParameters> {
        val field = issueFieldAttributeRegistry.getField(spec)
        if (field == null && !GanttAttributeUtils.isFormulaSpec(spec)) {
            throw IncorrectAttributeException("s.gantt.config.custom-estimate-incorrect", spec)
        }
        return CustomEstimateUpdaterImpl(field, issueService, converter)
    }

    override fun fixedDuration(
        settings: EstimationSettings,
        converter: CustomFieldDurationConverter<*>
    ): FixedDurationUpdater<IssueInputParameters> {
        val format = settings.readFixedDurationFormat()
        val spec = settings.readFixedDurationSpec()
        val field = issueFieldAttributeRegistry.getField(spec)
        // Unlike customField, a null spec is accepted here, and the updater then reports the fixed
        // duration as not configured.
        if (spec != null && field == null && !GanttAttributeUtils.isFormulaSpec(spec)) {
            throw IncorrectAttributeException("s.gantt.config.fixed-duration-incorrect", spec)
        }
        return IssueInputParametersFixedDurationUpdater(issueService, spec, format, field, converter)
    }

    /**
     * Returns a function that, on each call, creates new parameters with the screen check skipped
     * and existing values kept, applies block with the given string and returns them, so no
     * parameters object is shared between calls.
     */
    private fun withNewIssueParameters(block: (IssueInputParameters, String?) -> Unit): (String?) -> IssueInputParameters = {
        val parameters = issueService.newIssueInputParameters()
        parameters.setSkipScreenCheck(true)
        parameters.setRetainExistingValuesWhenParameterNotProvided(true, true)
        block(parameters, it)
        parameters
    }

    /**
     * Formats zero as "0"; everything else, nulls included, goes to durationHelper.formatSeconds as is.
     */
    private fun formatEstimate(remainingEstimate: Long?): String {
        return if (remainingEstimate != null && remainingEstimate == 0L) {
            "0"
        } else {
            durationHelper.formatSeconds(remainingEstimate)
        }
    }
}
