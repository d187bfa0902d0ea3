/*
 * Wraps a single Long in a LongValue for a task field.
 */
package com.almworks.jira.structure.art

internal object ArtificialTaskValuesLongPropertySetValueClosure : (Long) -> LongValue {
    override fun invoke(value: Long) = LongValue(value)
}
