/*
 * Adapts a single row of a RowValues set to AttributeProvider, answering every spec by looking it
 * up for the fixed rowId.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.RowValues

class RowValuesAttributeProvider(
    private val rowId: Long,
    private val rowValues: RowValues
) : AttributeProvider {
    override fun <T : Any?> get(spec: AttributeSpec<T>): T? {
        return rowValues.get(rowId, spec)
    }
}
