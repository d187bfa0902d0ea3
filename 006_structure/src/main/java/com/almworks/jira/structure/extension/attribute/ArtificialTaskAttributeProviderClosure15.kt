/*
 * Paired accessor objects: get reads and set writes the remainingEstimate Duration on
 * ArtificialTaskValues, and set also accepts null.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.art.ArtificialTaskValues
import java.time.Duration

object ArtificialTaskAttributeProviderClosure15 {
  fun get(receiver: ArtificialTaskValues) = receiver.remainingEstimate
  fun set(receiver: ArtificialTaskValues, value: Duration?) { receiver.remainingEstimate = value }
}
