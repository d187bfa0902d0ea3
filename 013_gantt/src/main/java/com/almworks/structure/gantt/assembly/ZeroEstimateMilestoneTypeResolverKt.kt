/*
 * Reads a row's scheduling field value as epoch milliseconds and turns it into a manual date. It
 * returns null when the value is absent or the field is trimmed.
 */
package com.almworks.structure.gantt.assembly

import com.almworks.structure.gantt.attributes.ManualDateTime
import com.almworks.structure.gantt.config.SchedulingField
import com.almworks.structure.gantt.estimate.AttributeValuesProvider
import java.time.Instant

fun getManualDate(rowId: Long, field: SchedulingField, valuesProvider: AttributeValuesProvider): ManualDateTime? {
  // A missing value returns null before the trim check is reached.
  val epochMill = valuesProvider.get(rowId, field.spec) as Long? ?: return null
  // fields that should be trimmed give no manual date
  if (field.shouldTrim()) {
    return null
  }
  val instant = Instant.ofEpochMilli(epochMill)
  return field.fromJira(instant)
}
