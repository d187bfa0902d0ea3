/*
 * Paired accessor objects: get reads and set writes the updated LocalDateTime on
 * ArtificialTaskValues, and set accepts null.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.art.ArtificialTaskValues
import java.time.LocalDateTime

object ArtificialTaskAttributeProviderClosure21 {
  fun get(receiver: ArtificialTaskValues) = receiver.updated
  fun set(receiver: ArtificialTaskValues, value: LocalDateTime?) { receiver.updated = value }
}
