/*
 * Wraps a String in a StringValue; the Text closure builds a TextValue instead.
 */
package com.almworks.jira.structure.art

internal object ArtificialTaskValuesStringPropertySetValueClosure : (String) -> StringValue {
    override fun invoke(value: String) = StringValue(value)
}
