/*
 * Exposes a server attribute change context as an AttributeValuesProvider, reading each value for
 * a row within the context's own forest spec.
 */
package com.almworks.structure.gantt.action

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.estimate.AttributeValuesProvider

class GanttActionServiceImplServerAttributeChangeContextAttributeValuesProviderClosure internal constructor(private val context: GanttActionServiceImpl.ServerAttributeChangeContext) : AttributeValuesProvider {
    override fun <T> get(rowId: Long?, attributeSpec: AttributeSpec<T>?): T? {
        // A null row id or a null attribute spec returns null at once, without calling the
        // context.
        return if (rowId == null || attributeSpec == null) null else context.loadAttributeValue(context.forestSpec, rowId, attributeSpec)
    }
}
