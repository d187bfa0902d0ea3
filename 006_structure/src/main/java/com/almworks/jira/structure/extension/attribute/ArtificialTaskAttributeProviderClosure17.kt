/*
 * Paired accessor objects: get reads and set writes the duedate LocalDate on ArtificialTaskValues,
 * and set accepts null.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.art.ArtificialTaskValues
import java.time.LocalDate

object ArtificialTaskAttributeProviderClosure17 {
  fun get(receiver: ArtificialTaskValues) = receiver.duedate
  fun set(receiver: ArtificialTaskValues, value: LocalDate?) { receiver.duedate = value }
}
