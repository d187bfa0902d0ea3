package com.almworks.structure.gantt.export

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.RowValues

/**
 * A row's value of one exported attribute (null where the row has none or was not loaded).
 */
internal class ExportDataProviderImplGetAttributeResponseAttributeValuesClosure1x1(
    private val attributeValuesMap: RowValues,
    private val spec: AttributeSpec<*>
) : (Long) -> Any? {
    override fun invoke(rowId: Long): Any? {
        // Nothing is loaded here; only values already held in [attributeValuesMap] can be
        // returned.
        return attributeValuesMap.get(rowId, spec)
    }
}
