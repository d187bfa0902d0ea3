/*
 * Models bar changes aimed at issue fields. Each subclass fixes the value type and carries the
 * internal field and an optional target attribute spec. Duration also holds estimation settings
 * and an estimate format. Warning carries neither a value nor a target, only an i18n message, so
 * consumers can tell it apart by type.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.gantt.config.CustomEstimateFormat
import com.almworks.structure.gantt.estimate.EstimationSettings

/**
 * targetSpec is nullable, and Warning always passes null both for it and for the value.
 */
sealed class IssueFieldBarChange<T>(override val value: T?, override val internalField: InternalField<*>, val targetSpec: AttributeSpec<*>?) : SandboxBarChange<T> {
    class ManualDate(value: Long?, internalField: InternalField<*>, targetSpec: AttributeSpec<*>?) : IssueFieldBarChange<Long>(value, internalField, targetSpec)
    class Duration(value: Long?, internalField: InternalField<*>, targetSpec: AttributeSpec<*>?, val settings: EstimationSettings, val format: CustomEstimateFormat<*>) : IssueFieldBarChange<Long>(value, internalField, targetSpec)
    class TimeTracking(value: Long?, internalField: InternalField<*>, targetSpec: AttributeSpec<*>?) : IssueFieldBarChange<Long>(value, internalField, targetSpec)
    class MaxUnits(value: Double?, internalField: InternalField<*>, targetSpec: AttributeSpec<*>?) : IssueFieldBarChange<Double>(value, internalField, targetSpec)
    class LevelingPriority(value: Int?, internalField: InternalField<*>, targetSpec: AttributeSpec<*>?) : IssueFieldBarChange<Int>(value, internalField, targetSpec)
    class Resource(value: String?, internalField: InternalField<*>, targetSpec: AttributeSpec<*>?) : IssueFieldBarChange<String>(value, internalField, targetSpec)
    class Sprint(value: Long?, internalField: InternalField<*>, targetSpec: AttributeSpec<*>?) : IssueFieldBarChange<Long>(value, internalField, targetSpec)
    /**
     * The free type parameter lets a warning take the place of a change of any value type.
     */
    class Warning<T>(val i18nErrorMessage: I18nText, internalField: InternalField<*>) : IssueFieldBarChange<T>(null, internalField, null)
}
