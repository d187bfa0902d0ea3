/*
 * Turns sandbox bar changes into typed issue field values for a given Jira field. The public entry
 * point picks a converter by the change's subtype. Most converters just wrap the raw value, while
 * duration changes go through an estimate converter chosen by the change's settings and format.
 * Resource changes are parsed, resolved to a user or option depending on the target field's type,
 * and raise SandboxMergeException when the field cannot take them. A companion helper parses a
 * loosely typed item id into an ItemIdentity and returns null instead of failing.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.commons.util.CommonUtil
import com.almworks.structure.gantt.config.CustomEstimateFormat
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.almworks.structure.gantt.estimate.EstimateProviderFactory
import com.almworks.structure.gantt.resources.ServerResourceValueSerializer
import com.almworks.structure.gantt.sandbox.effector.IssueFieldBarChange.Duration
import com.almworks.structure.gantt.sandbox.effector.IssueFieldBarChange.LevelingPriority
import com.almworks.structure.gantt.sandbox.effector.IssueFieldBarChange.ManualDate
import com.almworks.structure.gantt.sandbox.effector.IssueFieldBarChange.MaxUnits
import com.almworks.structure.gantt.sandbox.effector.IssueFieldBarChange.Resource
import com.almworks.structure.gantt.sandbox.effector.IssueFieldBarChange.Sprint
import com.almworks.structure.gantt.sandbox.effector.IssueFieldBarChange.TimeTracking
import com.almworks.structure.gantt.sandbox.effector.IssueFieldBarChange.Warning
import com.atlassian.jira.issue.customfields.manager.OptionsManager
import com.atlassian.jira.issue.customfields.option.Option
import com.atlassian.jira.issue.fields.AssigneeSystemField
import com.atlassian.jira.issue.fields.CustomField
import com.atlassian.jira.issue.fields.DescriptionSystemField
import com.atlassian.jira.issue.fields.EnvironmentSystemField
import com.atlassian.jira.issue.fields.Field
import com.atlassian.jira.issue.fields.ReporterSystemField
import com.atlassian.jira.issue.fields.SummarySystemField
import com.atlassian.jira.user.ApplicationUser
import java.text.ParseException
import java.util.Date
import org.slf4j.Logger
import kotlin.jvm.JvmStatic

/**
 * Keeps no mutable state between calls, so one instance can convert any number of changes; each
 * dependency is used by only one kind of conversion.
 */
class SandboxValueConverter(
    private val estimateProviderFactory: EstimateProviderFactory<*>,
    private val optionsManager: OptionsManager,
    private val resourceUtilityService: ResourceUtilityService
) {

    /**
     * The field only matters for resource changes; the other branches ignore it. This when is an
     * expression with no else branch, so adding a new change subtype stops compilation until a
     * branch is added here.
     */
    internal fun toIssueFieldValue(change: IssueFieldBarChange<*>, field: Field): IssueFieldValue<*> = when (change) {
        is ManualDate -> dateToFieldValue(change)
        is Duration -> durationToFieldValue(change)
        is TimeTracking -> estimateChangeToFieldValue(change)
        is MaxUnits -> maxUnitsToFieldValue(change)
        is LevelingPriority -> levelingPriorityToFieldValue(change)
        is Resource -> resourceToFieldValue(change, field)
        is Sprint -> sprintToFieldValue(change)
        is Warning -> warningFieldValue(change)
    }

    private fun warningFieldValue(change: Warning<*>): IssueFieldValue.Warning = IssueFieldValue.Warning(change.i18nErrorMessage)
    private fun sprintToFieldValue(change: Sprint): IssueFieldValue<*> = IssueFieldValue.Sprint(change.value)

    private fun dateToFieldValue(change: ManualDate): IssueFieldValue.Date {
        // The value is taken as epoch milliseconds; a null value passes through as a null Date.
        val date = change.value?.let { Date(it) }
        return IssueFieldValue.Date(date)
    }

    private fun durationToFieldValue(change: Duration): IssueFieldValue<*> {
        // The converter depends on both the change's settings and its format, so the same
        // millisecond value can become different field values.
        val customFieldDurationConverter = estimateProviderFactory.getCustomFieldDurationConverter(change.settings, change.format)
        val duration = change.value?.let { java.time.Duration.ofMillis(it) }
        val value = customFieldDurationConverter.toFieldValue(duration)

        // The casts assume the converter returns a String for DURATION_STRING and a Double for
        // every other format. If that does not hold, a ClassCastException is thrown.
        return if (change.format == CustomEstimateFormat.DURATION_STRING)
            IssueFieldValue.Text(value as String?)
        else
            IssueFieldValue.Number(value as Double?)
    }

    private fun estimateChangeToFieldValue(change: TimeTracking): IssueFieldValue<*> =
        if (change.targetSpec == SharedAttributeSpecs.REMAINING_ESTIMATE)
            IssueFieldValue.RemainingEstimate(change.value)
        else
            IssueFieldValue.OriginalEstimate(change.value)

    private fun maxUnitsToFieldValue(change: MaxUnits): IssueFieldValue<Double> =
        IssueFieldValue.Number(change.value)

    private fun levelingPriorityToFieldValue(change: LevelingPriority): IssueFieldValue<*> {
        val levelingPriority = change.value
        // The priority is widened to Double so it fits a number field; null stays null.
        return IssueFieldValue.Number(levelingPriority?.toDouble())
    }

    private fun resourceToFieldValue(change: Resource, field: Field): IssueFieldValue<*> {
        // When the change has no value, parsing is skipped and both the key and the user id below
        // end up null.
        val typedResourceValue = change.value?.let { ServerResourceValueSerializer.parse(change.value) }
        val optionOrUserId = typedResourceValue?.resourceKey
        // The user id comes from resolving the typed value's key to an item, so a key that does
        // not resolve to an item yields a null user even when the key is present.
        val userId = typedResourceValue?.let {
                resourceUtilityService.resolveItemIdentity(it.resourceKey)?.stringId
                }
        // User fields get the resolved user, text fields get the raw key, and option fields read
        // the key as a numeric option id.
        val value = when (field) {
            is AssigneeSystemField -> convertUserToFieldValue(userId) { user -> IssueFieldValue.Assignee(user) }
            is ReporterSystemField -> convertUserToFieldValue(userId) { user -> IssueFieldValue.Reporter(user) }
            is SummarySystemField,
            is DescriptionSystemField,
            is EnvironmentSystemField -> IssueFieldValue.Text(optionOrUserId)
            is CustomField -> {
                when (field.customFieldType.key) {
                    CommonUtil.systemCfTypeKey("userpicker") -> convertUserToFieldValue(userId) { user -> IssueFieldValue.User(user) }
                    CommonUtil.systemCfTypeKey("textfield"),
                    CommonUtil.systemCfTypeKey("textarea"),
                    CommonUtil.systemCfTypeKey("url") -> IssueFieldValue.Text(optionOrUserId)
                    CommonUtil.systemCfTypeKey("cascadingselect") -> convertCascadeOptionToFieldValue(optionOrUserId, field)
                    CommonUtil.systemCfTypeKey("radiobuttons") -> convertSelectOptionToFieldValue(optionOrUserId, field)
                    CommonUtil.SELECT_CF_TYPE_KEY -> convertSelectOptionToFieldValue(optionOrUserId, field)
                    EPIC_NAME_CF,
                    EPIC_COLOR_CF -> IssueFieldValue.Text(optionOrUserId)
                    EPIC_STATUS_CF -> convertSelectOptionToFieldValue(optionOrUserId, field)
                    // The Tempo team field is rejected with its own message instead of falling
                    // through to the generic wrong-value error.
                    TEMPO_CF -> throw SandboxMergeException("s.gantt.sandbox.effector.provider.error.not-supported", field.description)
                    else -> null
                }
            }
            else -> null
        }

        // Only an unmatched field type gives null here. User branches never return null: an
        // unresolved user becomes, for example, Assignee(null) rather than an error. The message
        // shows the user's display name when one resolves and otherwise the raw key.
        return value ?: throw SandboxMergeException("s.gantt.sandbox.effector.provider.error.wrong-value",
            userId?.let { getApplicationUser(it)?.displayName } ?: optionOrUserId
            , field.name)
    }

    private fun convertUserToFieldValue(userId: String?, userFactoryMethod: (ApplicationUser?) -> IssueFieldValue<*>): IssueFieldValue<*> {
        val user = getApplicationUser(userId)
        return userFactoryMethod(user)
    }

    private fun getApplicationUser(userId: String?): ApplicationUser? {
        // A null id skips the lookup and yields no user.
        return userId?.let { StructureUtil.getUserByKey(userId) }
    }

    private fun convertSelectOptionToFieldValue(optionId: String?, field: CustomField): IssueFieldValue.SingleSelect {
        return IssueFieldValue.SingleSelect(findOption(optionId, field))
    }

    private fun convertCascadeOptionToFieldValue(optionId: String?, field: CustomField): IssueFieldValue.CascadeSelect {
        return IssueFieldValue.CascadeSelect(findOption(optionId, field))
    }

    // Only options that belong to the given custom field are accepted
    private fun findOption(optionId: String?, field: CustomField): Option? {
        // For example, "42" is looked up as option 42 and kept only if it belongs to this field. A
        // non-numeric id such as "abc", or an option owned by another field, gives null, which is
        // still wrapped into a select value.
        return optionId?.toLongOrNull()?.let { option ->
            optionsManager.findByOptionId(option)?.takeIf { it.relatedCustomField.fieldId == field.id }
        }
    }

    companion object {
        private const val TEMPO_CF = "com.tempoplugin.tempo-teams:team.customfield"
        private const val EPIC_NAME_CF = "com.pyxis.greenhopper.jira:gh-epic-label"
        private const val EPIC_STATUS_CF = "com.pyxis.greenhopper.jira:gh-epic-status"
        private const val EPIC_COLOR_CF = "com.pyxis.greenhopper.jira:gh-epic-color"

        /**
         * Null, non-string, empty and unparseable ids all yield null. Only the non-string and
         * parse-failure cases are logged; for example, an Integer 5 logs a warning and returns
         * null.
         */
        @JvmStatic
        fun parseIdentity(itemId: Any?, logger: Logger): ItemIdentity? {
            if (itemId == null) {
                return null
            }
            if (itemId !is String) {
                logger.warn("Unexpected Item Id value $itemId")
                return null
            }
            if (itemId.isEmpty()) {
                return null
            }
            return try {
                ItemIdentity.parse(itemId)
            } catch (e: ParseException) {
                logger.warn("Failed to parse Item Id '$itemId'", e)
                null
            }
        }
    }
}
