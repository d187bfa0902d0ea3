/*
 * Paired accessor objects: get reads and set writes the originalEstimate Duration on
 * ArtificialTaskValues, and set accepts null.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.art.ArtificialTaskValues
import java.time.Duration

object ArtificialTaskAttributeProviderClosure14 {
  fun get(receiver: ArtificialTaskValues) = receiver.originalEstimate
  fun set(receiver: ArtificialTaskValues, value: Duration?) { receiver.originalEstimate = value }
}
