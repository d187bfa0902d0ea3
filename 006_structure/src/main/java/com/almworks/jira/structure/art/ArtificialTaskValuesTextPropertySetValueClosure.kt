/*
 * Wraps a String in a TextValue, where the String closure builds a StringValue.
 */
package com.almworks.jira.structure.art

internal object ArtificialTaskValuesTextPropertySetValueClosure : (String) -> TextValue {
    override fun invoke(value: String) = TextValue(value)
}
