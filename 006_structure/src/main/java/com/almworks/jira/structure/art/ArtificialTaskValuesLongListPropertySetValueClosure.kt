/*
 * Wraps a list of longs in a LongListValue for a task field.
 */
package com.almworks.jira.structure.art

internal object ArtificialTaskValuesLongListPropertySetValueClosure : (List<Long>) -> LongListValue {
    override fun invoke(value: List<Long>) = LongListValue(value)
}
