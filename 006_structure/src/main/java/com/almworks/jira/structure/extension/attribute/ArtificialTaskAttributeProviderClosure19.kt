/*
 * Paired accessor objects: get reads and set writes the created LocalDateTime on
 * ArtificialTaskValues, and set accepts null.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.art.ArtificialTaskValues
import java.time.LocalDateTime

object ArtificialTaskAttributeProviderClosure19 {
  fun get(receiver: ArtificialTaskValues) = receiver.created
  fun set(receiver: ArtificialTaskValues, value: LocalDateTime?) { receiver.created = value }
}
