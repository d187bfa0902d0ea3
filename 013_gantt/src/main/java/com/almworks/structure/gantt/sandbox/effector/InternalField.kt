/*
 * Defines the fixed set of bar attributes that a sandbox effect can change. Each attribute links
 * an effect parameter name to a storage accessor, a caster that turns a raw value into the
 * attribute's type, and an equality check. The companion's createUpdate matches an incoming
 * parameter name to one of these objects and builds an InternalFieldUpdate for it. It adds a
 * duration or date formatter for two of the fields and throws SandboxMergeException for any other
 * name. Reading, writing and row creation are all passed to the field's BarAttributeFieldToUpdate.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.gantt.action.data.BarAttributeFieldToUpdate
import com.almworks.structure.gantt.storage.entity.BarAttributesAO
import net.java.ao.DBParam

/**
 * By default the comparator uses ==, so the update should already be cast to T: a current Long 5
 * and an Int 5 compare unequal.
 */
sealed class InternalField<T : Any>(
    val effectParameterName: String,

    val canStoreNonNullInMainChart: Boolean,

    private val updater: BarAttributeFieldToUpdate<T>,

    private val caster: (Any) -> T,

    val comparator: (T?, Any?) -> Boolean = { current, update -> current == update }

) {

    object BarType : InternalField<String>("barType", true, BarAttributeFieldToUpdate.TypeField, Companion::asString)
    // a missing auto-schedule value counts as false on both sides
    object AutoSchedule : InternalField<Boolean>("autoSchedule", true, BarAttributeFieldToUpdate.AutoScheduledField, Companion::asBoolean,
        { current, update -> (current ?: false) == (update ?: false) })
    // Six fields pass false for canStoreNonNullInMainChart: Estimate, ManualStart, ManualFinish,
    // RapidView, Sprint and Resource. The other six pass true.
    object Estimate: InternalField<Long>("estimate", false, BarAttributeFieldToUpdate.EstimateField, Companion::asLong)
    object FixedDuration : InternalField<Long>("duration", true, BarAttributeFieldToUpdate.DurationField, Companion::asLong)
    object ManualStart : InternalField<Long>("manualStart", false, BarAttributeFieldToUpdate.ManualStartField, Companion::asLong)
    object ManualFinish : InternalField<Long>("manualFinish", false, BarAttributeFieldToUpdate.ManualFinishField, Companion::asLong)
    // For this field and the next three, casting is handled by a closure object built from
    // Companion, not by one of the asX helpers directly.
    object MilestoneDate : InternalField<Long>("milestoneDate", true, BarAttributeFieldToUpdate.MilestoneDateField, InternalFieldMilestoneDateClosure(Companion))
    object RapidView : InternalField<Long>("rapidView", false, BarAttributeFieldToUpdate.RapidViewIdField, InternalFieldRapidViewClosure(Companion))
    object Sprint : InternalField<Long>("sprint", false, BarAttributeFieldToUpdate.SprintIdField, InternalFieldSprintClosure(Companion))
    object Resource : InternalField<String>("resource", false, BarAttributeFieldToUpdate.ResourceItemIdField, InternalFieldResourceClosure(Companion))
    object MaxUnits : InternalField<Double>("maxUnits", true, BarAttributeFieldToUpdate.MaxCapacityField, Companion::asDouble)
    object LevelingPriority : InternalField<Int>("levelingPriority", true, BarAttributeFieldToUpdate.LevelingPriorityField, Companion::asInt)

    fun update(ao: BarAttributesAO, value: T?): T? {
        return updater.update(ao, value)
    }

    fun create(value: T?): DBParam {
        return updater.create(value)
    }

    // The unchecked cast depends on the updater's getter returning this field's T.
    fun current(ao: BarAttributesAO) : T? {
        @Suppress("UNCHECKED_CAST")
        return (updater.get as (BarAttributesAO) -> T?)(ao)
    }

    @Throws(IllegalArgumentException::class)
    fun castValue(value: Any?): T? {
        return if (value == null) null else caster(value)
    }

    fun describeName(): String {
        // The parameter name is placed between literal plus signs, so Sprint looks up the key
        // "s.gantt.sandbox.effector.provider.+sprint+.field".
        return StructureUtil.getTextInCurrentUserLocale("s.gantt.sandbox.effector.provider.+${effectParameterName}+.field")
    }

    companion object {
        @Throws(SandboxMergeException::class)
        fun createUpdate(ctx: EffectorChangeFormatterContext, fieldName: String, value: Any?): InternalFieldUpdate<*> {

            // The name must match an effectParameterName exactly. "duration" gets a formatter
            // built from ctx.durationHelper and "milestoneDate" gets one built from
            // ctx.dateTimeFormatter. Any unmatched name, including a different letter case, throws
            // with the name as its argument.
            val update: InternalFieldUpdate<*> = when (fieldName) {
                BarType.effectParameterName ->
                    InternalFieldUpdate.fromEffectValue(BarType, value)
                AutoSchedule.effectParameterName ->
                    InternalFieldUpdate.fromEffectValue(AutoSchedule, value)
                Estimate.effectParameterName ->
                    InternalFieldUpdate.fromEffectValue(Estimate, value)
                FixedDuration.effectParameterName ->
                    InternalFieldUpdate.fromEffectValue(FixedDuration, value, InternalFieldUpdateFormatter.DurationInternalFieldUpdateFormatter(ctx.durationHelper))
                ManualStart.effectParameterName ->
                    InternalFieldUpdate.fromEffectValue(ManualStart, value)
                ManualFinish.effectParameterName ->
                    InternalFieldUpdate.fromEffectValue(ManualFinish, value)
                MilestoneDate.effectParameterName ->
                    InternalFieldUpdate.fromEffectValue(MilestoneDate, value, InternalFieldUpdateFormatter.DateInternalFieldUpdateFormatter(ctx.dateTimeFormatter))
                RapidView.effectParameterName ->
                    InternalFieldUpdate.fromEffectValue(RapidView, value)
                Sprint.effectParameterName ->
                    InternalFieldUpdate.fromEffectValue(Sprint, value)
                Resource.effectParameterName ->
                    InternalFieldUpdate.fromEffectValue(Resource, value)
                MaxUnits.effectParameterName ->
                    InternalFieldUpdate.fromEffectValue(MaxUnits, value)
                LevelingPriority.effectParameterName ->
                    InternalFieldUpdate.fromEffectValue(LevelingPriority, value)
                else ->
                    throw SandboxMergeException("s.gantt.sandbox.effector.provider.error.unknown-field", fieldName)
            }
            return update
        }

        @JvmStatic
        @Throws(IllegalArgumentException::class)
        internal fun asString(value: Any): String {
            // Only a String is accepted; no other type is converted to text.
            return when (value) {
                is String -> value
                else -> throw IllegalArgumentException()
            }
        }

        @JvmStatic
        @Throws(IllegalArgumentException::class)
        internal fun asLong(value: Any): Long {
            // An Int is widened to Long, so 7 becomes 7L. A Double such as 7.0 is rejected.
            return when (value) {
                is Int -> value.toLong()
                is Long -> value
                else -> throw IllegalArgumentException()
            }
        }

        @JvmStatic
        @Throws(IllegalArgumentException::class)
        private fun asInt(value: Any): Int {
            // Only an Int is accepted, so a Long such as 3L throws even when it is small.
            return when (value) {
                is Int -> value
                else -> throw IllegalArgumentException()
            }
        }

        @JvmStatic
        @Throws(IllegalArgumentException::class)
        private fun asDouble(value: Any): Double {
            // Any of the four numeric types is accepted. A Long above 2^53 can lose precision when
            // it becomes a Double.
            return when (value) {
                is Int -> value.toDouble()
                is Long -> value.toDouble()
                is Float -> value.toDouble()
                is Double -> value
                else -> throw IllegalArgumentException()
            }
        }

        @JvmStatic
        @Throws(IllegalArgumentException::class)
        private fun asBoolean(value: Any): Boolean {
            // Only a real Boolean is accepted; the string "true" throws.
            return when (value) {
                is Boolean -> value
                else -> throw IllegalArgumentException()
            }
        }
    }
}
