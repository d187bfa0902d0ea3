/*
 * Paired accessor objects: get reads and set writes the timeSpent Duration on
 * ArtificialTaskValues, and set accepts null.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.art.ArtificialTaskValues
import java.time.Duration

object ArtificialTaskAttributeProviderClosure16 {
  fun get(receiver: ArtificialTaskValues) = receiver.timeSpent
  fun set(receiver: ArtificialTaskValues, value: Duration?) { receiver.timeSpent = value }
}
