/*
 * Turns the sandboxed attribute values of a Gantt sandbox into Structure stored effects that an
 * effector can apply. The work goes in three steps. The public produceEffects loads sandboxed
 * attribute data for the forest rows and resolves each row's bar type, issue and config params. It
 * then passes each attribute record and flag through overloads that pick an issue-field edit, an
 * internal bar-attribute effect or a leveling-delay effect. Last, it adds one resource-settings
 * effect per sandboxed resource flag. Failures that can be shown to the user become warning
 * effects, with the issue or item attached where one is known.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.integers.LongOpenHashSet
import com.almworks.jira.structure.api.attribute.RowValues
import com.almworks.jira.structure.api.effect.CoreEffects
import com.almworks.jira.structure.api.effect.StoredEffect
import com.almworks.jira.structure.api.effector.EffectCollector
import com.almworks.jira.structure.api.effector.EffectorFunction
import com.almworks.jira.structure.api.forest.item.ItemForest
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.process.ProgressSink
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.assembly.GanttAssembly
import com.almworks.structure.gantt.attributes.BarSandboxFlag
import com.almworks.structure.gantt.attributes.ResourceSandboxFlag
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.resources.ResourceAttributes
import com.almworks.structure.gantt.resources.db.ResourceAvailabilityDbDto
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.almworks.structure.gantt.util.JsonUtil
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.issue.customfields.impl.ReadOnlyCFType
import com.atlassian.jira.issue.fields.CustomField
import com.atlassian.jira.issue.fields.Field
import java.util.concurrent.atomic.AtomicReference
import org.slf4j.Logger

/**
 * Holds everything per sandbox: ganttId is stamped into every internal, leveling-delay and
 * resource effect, structureId and sandboxId select the resource attributes, and
 * notificationEnabled controls the sendNotifications parameter on issue edits.
 */
class SandboxEffectorFunction(
    private val attributeProvider: SandboxEffectorAttributeProvider,
    private val assembly: GanttAssembly,
    private val sandboxChangeFactory: SandboxChangeFactory,
    private val sandboxValueConverter: SandboxValueConverter,
    private val ifar: IssueFieldAttributeRegistry,
    private val ganttItemIdResolver: GanttItemIdResolver,

    private val structureId: Long,
    private val ganttId: Long,
    private val sandboxId: Long,
    private val config: Config<*>,
    private val notificationEnabled: Boolean

) : EffectorFunction {

    override fun produceEffects(
        itemForest: ItemForest,
        rowValues: RowValues,
        effectCollector: EffectCollector,
        progressSink: ProgressSink
    ) {
        // The total of 1000 units splits in two: 500 for loading attributes and 500 delegated to
        // the per-row loop. Resource effects consume no progress.
        progressSink.initialize(1000)

        // Duplicate row ids in the forest collapse in the set, so each row's attributes are
        // requested once.
        val uniqueRows = LongOpenHashSet.createFrom(itemForest.forest.rows)
        // A loading failure is logged and shown as a single warning with no item attached, and no
        // other effects are produced.
        val sandboxedAttributes = try {
            attributeProvider.getSandboxAttribute(uniqueRows)
        } catch (e: Exception) {
            logger.warn("Failed to load internal attributes", e)
            effectCollector.addEffect(warning("s.gantt.sandbox.effector.error"))
            progressSink.complete()
            return
        }
        // Cancellation here returns without adding effects or completing the sink.
        if (progressSink.isCancelled) return
        // With nothing sandboxed, the user gets a warning and resource settings are not looked at
        // either.
        if (sandboxedAttributes.isEmpty()) {
            effectCollector.addEffect(warning("s.gantt.sandbox.effector.function.empty"))
            progressSink.complete()
            return
        }
        progressSink.increment(500)
        val attributesProgress = progressSink.delegate(500)
        attributesProgress.initialize(sandboxedAttributes.size)
        // Because Map.forEach is inline, the bare return below leaves the whole function on
        // cancellation. That skips the resource effects and complete().
        sandboxedAttributes.forEach { (rowIdJ, attributes) ->
            val rowId = rowIdJ.toLong()
            if (progressSink.isCancelled) return
            attributesProgress.increment()
            // Rows the assembly gives no bar type for are skipped entirely.
            val barType = assembly.getType(rowId) ?: return@forEach
            val row = itemForest.getRow(rowId)
            // Only issue rows get an Issue. For memos, planning tasks and other items, issue stays
            // null, so their changes cannot reach issue fields.
            val issue = if (CoreIdentities.isIssue(row.itemId)) row.getItem(Issue::class.java) else null
            val params = config.getParams(rowId)
            val ctx = SandboxChangeContext(
                config,
                params,
                RowValuesAttributeProvider(rowId, rowValues),
                row.itemId,
                rowId,
                barType
            )
            // Every attribute record is combined with each of its sandbox flags, so one record
            // with two flags is processed twice.
            attributes.forEach { attrs ->
                attrs.sandboxFlags.forEach {
                    produceEffects(effectCollector, attrs, it, issue, ctx)
                }
            }
        }
        // Resource settings are keyed by item identity for the structure and sandbox, not by
        // forest row, so they are produced whatever rows the forest holds.
        attributeProvider.getResourceAttributes(structureId, sandboxId).forEach { (itemId, attributes) ->
            attributes.sandboxFlags.forEach { flag ->
                produceEffects(effectCollector, attributes, flag, itemId)
            }
        }
        progressSink.complete()
    }

    private fun produceEffects(
        effectCollector: EffectCollector,
        data: SandboxAttributeData,
        sandboxFlag: BarSandboxFlag,
        issue: Issue?,
        ctx: SandboxChangeContext
    ) {
        // Dispatches on the attribute data subtype. Leveling-delay data never needs the issue.
        when (data) {
            is SandboxAttributeData.InternalAttributeData -> produceEffects(effectCollector, data, sandboxFlag, issue, ctx)
            is SandboxAttributeData.LevelingDelayData -> produceEffects(effectCollector, data, sandboxFlag, ctx)
        }
    }

    private fun produceEffects(
        effectCollector: EffectCollector,
        data: SandboxAttributeData.LevelingDelayData,
        sandboxFlag: BarSandboxFlag,
        ctx: SandboxChangeContext
    ) {
        // Any other flag on leveling-delay data, or a non-TASK bar, produces nothing.
        if (sandboxFlag == BarSandboxFlag.LEVELING_DELAY_SANDBOXED && ctx.barType == BarType.TASK) {
            val effect = levelingDelayEffect(data, ctx)
            effectCollector.addEffect(effect)
        }
    }

    private fun produceEffects(
        effectCollector: EffectCollector,
        data: SandboxAttributeData.InternalAttributeData,
        sandboxFlag: BarSandboxFlag,
        issue: Issue?,
        ctx: SandboxChangeContext
    ) {
        // A null or empty change list means the flag yields no effect at all.
        val changes = sandboxChangeFactory.createChanges(data.attributes, sandboxFlag, ctx) ?: return
        if (changes.isEmpty()) return

        // Starts as false and is handed to the append closure together with the collector.
        // Whatever the closure stores here decides below whether the internal effect is also
        // added.
        val mergedIntoIssueField = AtomicReference<Boolean?>(false)
        changes.filterIsInstance<IssueFieldBarChange<*>>().forEach { change ->
            val appendEffect: (StoredEffect) -> Unit =
                SandboxEffectorFunctionProduceEffectsAppendEffectClosure3x1(effectCollector, mergedIntoIssueField)
            // Without an issue or a target field spec, no field can be edited. Only Warning
            // changes on issue rows still surface, attached to the issue.
            if (issue == null || change.targetSpec == null) {
                if (issue != null && change is IssueFieldBarChange.Warning) {
                    appendEffect(issueWarning(change.i18nErrorMessage, issue))
                }
            } else {
                // An unresolved target spec skips just this change, not the remaining ones.
                val field = ifar.getField(change.targetSpec) ?: return@forEach
                appendEffect(issueEffect(change, field, issue))
            }
        }

        // Only the first change is turned into an internal effect, and only when the flag was not
        // set to true.
        if (mergedIntoIssueField.get() != true) {
            val effect = internalEffect(changes[0], ctx)
            effectCollector.addEffect(effect)
        }
    }

    /**
     * Custom fields are checked first, so a disabled or read-only field yields a warning instead
     * of an edit. A SandboxMergeException during conversion also becomes an issue warning. These
     * early warnings skip withNotification.
     */
    private fun issueEffect(change: IssueFieldBarChange<*>, field: Field, issue: Issue): StoredEffect {
        if (field is CustomField) {
            if (!field.isEnabled) return issueCustomFieldDisabled(field, issue)
            if (!field.isEditable || field.customFieldType is ReadOnlyCFType) return issueCustomFieldReadOnly(field, issue)
        }
        val effect = try {
            val issueValue = sandboxValueConverter.toIssueFieldValue(change, field)
            createIssueEffect(issueValue, field, issue)
        } catch (e: SandboxMergeException) {
            return issueWarning(e.i18nMessage, issue)
        }
        return effect.withNotification()
    }

    /**
     * Maps each converted value variant to its matching effect provider. The Warning variant
     * becomes an issue warning, which issueEffect then still passes through withNotification.
     */
    private fun createIssueEffect(fieldValue: IssueFieldValue<*>, field: Field, issue: Issue): StoredEffect =
        when (fieldValue) {
            is IssueFieldValue.Date -> IssueFieldEffectProvider.DateEffectProvider.createEffect(fieldValue.value, field, issue)
            is IssueFieldValue.Number -> IssueFieldEffectProvider.NumberEffectProvider.createEffect(fieldValue.value, field, issue)
            is IssueFieldValue.Text -> IssueFieldEffectProvider.TextEffectProvider.createEffect(fieldValue.value, field, issue)
            is IssueFieldValue.OriginalEstimate -> IssueFieldEffectProvider.OriginalEstimateEffectProvider.createEffect(fieldValue.value, field, issue)
            is IssueFieldValue.RemainingEstimate -> IssueFieldEffectProvider.RemainingEstimateEffectProvider.createEffect(fieldValue.value, field, issue)
            is IssueFieldValue.Assignee -> IssueFieldEffectProvider.AssigneeEffectProvider.createEffect(fieldValue.value, field, issue)
            is IssueFieldValue.Reporter -> IssueFieldEffectProvider.ReporterEffectProvider.createEffect(fieldValue.value, field, issue)
            is IssueFieldValue.SingleSelect -> IssueFieldEffectProvider.SingleSelectEffectProvider.createEffect(fieldValue.value, field, issue)
            is IssueFieldValue.CascadeSelect -> IssueFieldEffectProvider.CascadeSelectEffectProvider.createEffect(fieldValue.value, field, issue)
            is IssueFieldValue.User -> IssueFieldEffectProvider.UserEffectProvider.createEffect(fieldValue.value, field, issue)
            is IssueFieldValue.Sprint -> IssueFieldEffectProvider.AgileEffectProvider.createEffect(fieldValue.value, field, issue)
            is IssueFieldValue.Warning -> issueWarning(fieldValue.value, issue)
        }

    /**
     * When notifications are enabled, the effect is rebuilt from itself with
     * sendNotifications=true. Otherwise the same instance is returned.
     */
    private fun StoredEffect.withNotification() = if (notificationEnabled) {
        StoredEffect.Builder(this)
            .setParameter("sendNotifications", true)
            .build()
    } else this

    /**
     * When the internal field's canStoreNonNullInMainChart is false, a warning replaces the write.
     * Memo and planning-task items get their own message, and every other item gets the "no field"
     * message.
     */
    private fun internalEffect(change: SandboxBarChange<*>, ctx: SandboxChangeContext): StoredEffect {
        if (!change.internalField.canStoreNonNullInMainChart) {
            with(ctx) {
                return when {
                    CoreIdentities.isMemo(itemId) -> memoFieldConfigured(change, itemId)
                    CoreIdentities.isPlanningTask(itemId) -> planningTaskFieldConfigured(change, itemId)
                    else -> noIssueFieldConfigured(change, itemId)
                }
            }
        }

        // The row id is resolved to a Gantt item, and its serialized form is used in the effect
        // parameters.
        val ganttItemId = ganttItemIdResolver.toGanttItem(ctx.rowId)
        val fieldName = change.internalField.effectParameterName
        val fieldValue = change.value

        // A null value is sent by name in null_values, for example null_values=[F] for field F. A
        // non-null value goes into the values map as F to value.
        val effect = StoredEffect.Builder("com.almworks.structure.gantt:gantt-sandbox-bar-attribute-effect-provider")
            .setParameter("ganttId", ganttId)
            .setParameter("ganttItemId", ganttItemId.serialize())
            .setParameter("itemId", ctx.itemId.toString())
            .let { builder ->
                if (fieldValue == null) builder.setParameter("null_values", listOf(fieldName))
                else builder.setParameter("values", mapOf<String, Any>(fieldName to fieldValue))
            }
            .build()
        return effect
    }

    /**
     * Emits the sandboxed leveling delay of a TASK bar as its own effect, keyed the same way as
     * internal bar attributes.
     */
    private fun levelingDelayEffect(change: SandboxAttributeData.LevelingDelayData, ctx: SandboxChangeContext): StoredEffect {
        val levelingDelay = change.levelingDelay
        val ganttItemId = ganttItemIdResolver.toGanttItem(ctx.rowId)

        val effect = StoredEffect.Builder("com.almworks.structure.gantt:gantt-sandbox-leveling-delay-effect-provider")
            .setParameter("ganttId", ganttId)
            .setParameter("ganttItemId", ganttItemId.serialize())
            .setParameter("itemId", ctx.itemId.toString())
            .setParameter("levelingDelay", levelingDelay)
            .build()
        return effect
    }

    /**
     * Each resource flag writes exactly one setting. String templates turn a null timezone,
     * calendar id or capacity into the text "null", while a null availability passes null itself.
     */
    private fun produceEffects(
        effectCollector: EffectCollector,
        attributes: ResourceAttributes,
        sandboxFlag: ResourceSandboxFlag,
        itemIdentity: ItemIdentity
    ) {
        val effect = when (sandboxFlag) {
            ResourceSandboxFlag.ZONE_ID_SANDBOXED -> {
                resourceSettingEffect(itemIdentity, "zoneId", "${attributes.timezone?.id}")
            }

            ResourceSandboxFlag.WORK_CALENDAR_ID_SANDBOXED -> {
                resourceSettingEffect(itemIdentity, "workCalendarId", "${attributes.workCalendarId}")
            }

            ResourceSandboxFlag.CAPACITY_SANDBOXED -> {
                resourceSettingEffect(itemIdentity, "capacity", "${attributes.resourceAvailability?.defaultCapacity}")
            }

            ResourceSandboxFlag.AVAILABILITY_SANDBOXED -> {
                // Availability is serialized to JSON through its DB DTO before being passed as a
                // string parameter.
                val availability = attributes.resourceAvailability
                    ?.let { JsonUtil.toJson(ResourceAvailabilityDbDto.fromModel(it)) }
                resourceSettingEffect(itemIdentity, "availability", availability)
            }
        }

        effectCollector.addEffect(effect)
    }

    /**
     * Builds one effect per setting, so an item with three sandboxed flags produces three separate
     * effects sharing itemId and ganttId.
     */
    private fun resourceSettingEffect(
        itemIdentity: ItemIdentity,
        param: String,
        value: String?
    ): StoredEffect {
        val effect = StoredEffect.Builder("com.almworks.structure.gantt:gantt-sandbox-resource-settings-effect-provider")
            .setParameter("itemId", itemIdentity.toString())
            .setParameter("ganttId", ganttId)
            .setParameter(param, value)
            .build()
        return effect
    }

    companion object {
        private val logger: Logger = createLogger()

        /**
         * Builds a warning from the i18n key with no items attached, used for failures that
         * concern the whole function rather than one row.
         */
        private fun warning(i18nKey: String): StoredEffect {
            val effect = CoreEffects.emitWarning(I18nText(i18nKey), emptyList())
            return effect
        }

        /**
         * Attaches the warning to the issue's identity, so it shows against that issue.
         */
        private fun issueWarning(message: I18nText, issue: Issue): StoredEffect = CoreEffects.emitWarning(
            message,
            listOf(CoreIdentities.issue(issue))
        )

        /**
         * Wraps a key and a single argument, which the custom-field warnings fill with the field
         * name.
         */
        private fun issueWarning(i18nKey: String, i18nArg: Any?, issue: Issue) =
            issueWarning(I18nText(i18nKey, i18nArg), issue)

        private fun issueCustomFieldDisabled(field: Field, issue: Issue): StoredEffect =
            issueWarning("s.gantt.sandbox.effector.function.custom-field.not-enabled", field.name, issue)

        private fun issueCustomFieldReadOnly(field: Field, issue: Issue): StoredEffect =
            issueWarning("s.gantt.sandbox.effector.function.custom-field.not-editable", field.name, issue)

        private fun noIssueFieldConfigured(change: SandboxBarChange<*>, itemId: ItemIdentity) =
            errorFieldConfigured(change, itemId, "s.gantt.sandbox.effector.function.no-field")

        private fun memoFieldConfigured(change: SandboxBarChange<*>, itemId: ItemIdentity) =
            errorFieldConfigured(change, itemId, "s.gantt.sandbox.effector.function.memo-merge-is-not-supported")

        private fun planningTaskFieldConfigured(change: SandboxBarChange<*>, itemId: ItemIdentity) =
            errorFieldConfigured(change, itemId, "s.gantt.sandbox.effector.function.planning-task-merge-is-not-supported")

        /**
         * The message takes the internal field's display name and the sandboxed value as arguments
         * and is attached to the item rather than to an issue.
         */
        private fun errorFieldConfigured(change: SandboxBarChange<*>, itemId: ItemIdentity, i18nKey: String): StoredEffect {
            val fieldName = change.internalField.describeName()
            val message = I18nText(i18nKey, fieldName, change.value)
            return CoreEffects.emitWarning(message, listOf(itemId))
        }
    }
}
