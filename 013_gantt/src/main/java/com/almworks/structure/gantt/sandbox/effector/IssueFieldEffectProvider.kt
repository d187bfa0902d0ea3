/*
 * Builds a StoredEffect that writes one typed value into one field of a Jira issue. Each nested
 * singleton handles one value type and names its own sub-key. createEffect sends CustomField
 * instances to customFieldEffect and every other Field to systemFieldEffect. A null from either
 * hook becomes a SandboxMergeException carrying the field name. The providers hold no state, so
 * calls need no order and can be shared.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.effect.CoreEffects
import com.almworks.jira.structure.api.effect.StoredEffect
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.issue.customfields.TextCustomFieldType
import com.atlassian.jira.issue.customfields.impl.DateCFType
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType
import com.atlassian.jira.issue.customfields.impl.NumberCFType
import com.atlassian.jira.issue.customfields.option.Option
import com.atlassian.jira.issue.fields.CustomField
import com.atlassian.jira.issue.fields.DescriptionSystemField
import com.atlassian.jira.issue.fields.DueDateSystemField
import com.atlassian.jira.issue.fields.EnvironmentSystemField
import com.atlassian.jira.issue.fields.Field
import com.atlassian.jira.issue.fields.OriginalEstimateSystemField
import com.atlassian.jira.issue.fields.SummarySystemField
import com.atlassian.jira.issue.fields.TimeEstimateSystemField
import com.atlassian.jira.user.ApplicationUser

import java.util.Date

sealed class IssueFieldEffectProvider<out T>(private val i18nSubKey: String) {

    /**
     * Both hooks return null to mean this provider cannot write the given field, and createEffect
     * turns that null into the exception. A null value, by contrast, is passed through to the
     * CoreEffects setter unchanged.
     */
    protected abstract fun customFieldEffect(value: @UnsafeVariance T?, field: CustomField, issue: Issue): StoredEffect?
    protected abstract fun systemFieldEffect(value: @UnsafeVariance T?, field: Field, issue: Issue): StoredEffect?

    // Throws when this provider cannot set the given field
    @Throws(SandboxMergeException::class)
    fun createEffect(value: @UnsafeVariance T?, field: Field, issue: Issue): StoredEffect =
        (if (field is CustomField) customFieldEffect(value, field, issue)
        else systemFieldEffect(value, field, issue))
            ?: throw SandboxMergeException("s.gantt.sandbox.effector.function.+$i18nSubKey+.wrong-field", field.name)

    /**
     * Accepts a custom field only when its type is a TextCustomFieldType. It accepts only the
     * summary, description and environment system fields; a due-date field, for example, falls to
     * else, returns null and makes createEffect throw.
     */
    object TextEffectProvider : IssueFieldEffectProvider<String>("text") {
        override fun customFieldEffect(value: String?, field: CustomField, issue: Issue): StoredEffect? =
            (field.customFieldType as? TextCustomFieldType)?.let {
                // The cast result is not used here; the safe cast followed by let only decides
                // between null and building the effect.
                CoreEffects.setTextCustomField(issue, field, value)
            }

        override fun systemFieldEffect(value: String?, field: Field, issue: Issue): StoredEffect? =
            when (field) {
                is SummarySystemField -> CoreEffects.setIssueSummary(issue, value)
                is DescriptionSystemField -> CoreEffects.setIssueDescription(issue, value)
                is EnvironmentSystemField -> CoreEffects.setIssueEnvironment(issue, value)
                else -> null
            }
    }

    object DateEffectProvider : IssueFieldEffectProvider<Date>("date") {
        /**
         * The custom field's type picks the setter: a date-only type and a date-time type each get
         * their own CoreEffects call with the same Date value. Any other type gives null.
         */
        override fun customFieldEffect(value: Date?, field: CustomField, issue: Issue): StoredEffect? =
            when (field.customFieldType) {
                is DateCFType -> CoreEffects.setDateCustomField(issue, field, value)
                is DateTimeCFType -> CoreEffects.setDateTimeCustomField(issue, field, value)
                else -> null
            }

        /**
         * Only the due-date system field accepts a date.
         */
        override fun systemFieldEffect(value: Date?, field: Field, issue: Issue): StoredEffect? =
            when (field) {
                is DueDateSystemField -> CoreEffects.setIssueDueDate(issue, value)
                else -> null
            }
    }

    object NumberEffectProvider : IssueFieldEffectProvider<Double>("number") {
        override fun customFieldEffect(value: Double?, field: CustomField, issue: Issue): StoredEffect? =
            (field.customFieldType as? NumberCFType)?.let {
                CoreEffects.setNumberCustomField(issue, field, value)
            }

        /**
         * No system field holds a number here, so createEffect always throws for system fields.
         */
        override fun systemFieldEffect(value: Double?, field: Field, issue: Issue): StoredEffect? = null
    }

    object OriginalEstimateEffectProvider : IssueFieldEffectProvider<Long>("originalEstimate") {
        /**
         * No custom field can take an original estimate, so any CustomField makes createEffect
         * throw.
         */
        override fun customFieldEffect(value: Long?, field: CustomField, issue: Issue): StoredEffect? = null
        override fun systemFieldEffect(value: Long?, field: Field, issue: Issue): StoredEffect? =
            when (field) {
                is OriginalEstimateSystemField -> CoreEffects.setOriginalEstimate(issue, value)
                else -> null
            }
    }

    object RemainingEstimateEffectProvider : IssueFieldEffectProvider<Long>("remainingEstimate") {
        override fun customFieldEffect(value: Long?, field: CustomField, issue: Issue): StoredEffect? = null
        /**
         * The remaining estimate is written through the TimeEstimateSystemField, not a field named
         * for the remaining estimate.
         */
        override fun systemFieldEffect(value: Long?, field: Field, issue: Issue): StoredEffect? =
            when (field) {
                is TimeEstimateSystemField -> CoreEffects.setRemainingEstimate(issue, value)
                else -> null
            }
    }

    object AssigneeEffectProvider : IssueFieldEffectProvider<ApplicationUser>("assignee") {
        override fun customFieldEffect(value: ApplicationUser?, field: CustomField, issue: Issue): StoredEffect? = null
        /**
         * There is no type check on the field, so any non-custom field passed in produces an
         * assign effect. A null user is handed to assignIssue as is.
         */
        override fun systemFieldEffect(value: ApplicationUser?, field: Field, issue: Issue): StoredEffect =
            CoreEffects.assignIssue(issue, value)
    }

    object ReporterEffectProvider : IssueFieldEffectProvider<ApplicationUser>("reporter") {
        override fun customFieldEffect(value: ApplicationUser?, field: CustomField, issue: Issue): StoredEffect? = null
        /**
         * Like the assignee provider, this never returns null, so any system field yields a
         * reporter effect.
         */
        override fun systemFieldEffect(value: ApplicationUser?, field: Field, issue: Issue): StoredEffect =
            CoreEffects.setIssueReporter(issue, value)
    }

    object SingleSelectEffectProvider : IssueFieldEffectProvider<Option>("singleSelect") {
        /**
         * The custom field's type is not checked, so every CustomField gets a single-select effect
         * and none of them throws.
         */
        override fun customFieldEffect(value: Option?, field: CustomField, issue: Issue): StoredEffect =
            CoreEffects.setSingleSelectCustomField(issue, field, value)

        override fun systemFieldEffect(value: Option?, field: Field, issue: Issue): StoredEffect? = null
    }

    object CascadeSelectEffectProvider : IssueFieldEffectProvider<Option>("cascadeSelect") {
        /**
         * Every CustomField is accepted without a type check, and the Option is passed to
         * setCascadeCustomField as given.
         */
        override fun customFieldEffect(value: Option?, field: CustomField, issue: Issue): StoredEffect =
            CoreEffects.setCascadeCustomField(issue, field, value)

        override fun systemFieldEffect(value: Option?, field: Field, issue: Issue): StoredEffect? = null
    }

    object UserEffectProvider : IssueFieldEffectProvider<ApplicationUser>("userpicker") {
        /**
         * Every CustomField is accepted, and the user goes to setSingleUserCustomField without a
         * type check.
         */
        override fun customFieldEffect(value: ApplicationUser?, field: CustomField, issue: Issue): StoredEffect =
            CoreEffects.setSingleUserCustomField(issue, field, value)

        override fun systemFieldEffect(value: ApplicationUser?, field: Field, issue: Issue): StoredEffect? = null
    }

    object AgileEffectProvider : IssueFieldEffectProvider<Long>("sprint") {
        /**
         * The field argument is not passed to setSprint, so any CustomField gives the same sprint
         * effect for this issue and value.
         */
        override fun customFieldEffect(value: Long?, field: CustomField, issue: Issue): StoredEffect = CoreEffects.setSprint(issue, value)
        override fun systemFieldEffect(value: Long?, field: Field, issue: Issue): StoredEffect? = null
    }
}
