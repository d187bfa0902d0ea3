/*
 * Lets estimate code read one row's attribute values through the dependency values of a row
 * attribute context.
 */
package com.almworks.structure.gantt.attributes.progress

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.loader.RowAttributeContext
import com.almworks.structure.gantt.estimate.AttributeValuesProvider

class ContextAttributeValuesAdapter(private val context: RowAttributeContext) : AttributeValuesProvider {
  override fun <T> get(row: Long?, attribute: AttributeSpec<T>?): T? {
    // Only the context's own row may be asked for. With assertions on, a null or foreign row fails
    // and shows both values. With assertions off, the row argument is ignored.
    assert(row != null && (context.row.rowId == row), {"$row $context"})
    return when (attribute) {
      null -> null
      else -> context.getDependencyValue(attribute)
    }
  }
}
