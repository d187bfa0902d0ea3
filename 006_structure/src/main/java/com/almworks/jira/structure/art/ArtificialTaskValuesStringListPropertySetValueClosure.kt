/*
 * Wraps a list of strings in a StringListValue for a task field.
 */
package com.almworks.jira.structure.art

internal object ArtificialTaskValuesStringListPropertySetValueClosure : (List<String>) -> StringListValue {
    override fun invoke(value: List<String>) = StringListValue(value)
}
