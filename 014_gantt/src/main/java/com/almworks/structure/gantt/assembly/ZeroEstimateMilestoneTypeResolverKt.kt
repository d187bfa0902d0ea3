/*
 * Reads a row's manual scheduling date for one field as epoch milliseconds and converts it through
 * that field. It returns null when no value exists or the field is set to trim.
 */
@file:JvmName("ZeroEstimateMilestoneTypeResolverKt")

package com.almworks.structure.gantt.assembly

import com.almworks.structure.gantt.attributes.ManualDateTime
import com.almworks.structure.gantt.config.SchedulingField
import com.almworks.structure.gantt.estimate.AttributeValuesProvider

import java.time.Instant

internal fun getManualDate(
    rowId: Long,
    field: SchedulingField,
    valuesProvider: AttributeValuesProvider
): ManualDateTime? {
    val abstractValue = valuesProvider.get(rowId, field.spec) ?: return null
    // The trim check comes after the lookup, so a trimmed field yields null even when a value is
    // present.
    if (field.shouldTrim()) return null
    return field.fromJira(Instant.ofEpochMilli(abstractValue))
}
