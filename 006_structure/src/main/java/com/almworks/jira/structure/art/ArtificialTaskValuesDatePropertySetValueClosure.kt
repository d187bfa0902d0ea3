/*
 * Wraps a LocalDate in a DateValue for an artificial task field.
 */
package com.almworks.jira.structure.art

import java.time.LocalDate

internal object ArtificialTaskValuesDatePropertySetValueClosure : (LocalDate) -> ArtificialTaskFieldValue {
    override fun invoke(it: LocalDate): ArtificialTaskFieldValue = DateValue(it)
}
