/*
 * Paired accessor objects: get reads and set writes reporterId on ArtificialTaskValues, typed here
 * as an ApplicationUser, and set accepts null.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.art.ArtificialTaskValues
import com.atlassian.jira.user.ApplicationUser

object ArtificialTaskAttributeProviderClosure25 {
  fun get(receiver: ArtificialTaskValues) = receiver.reporterId
  fun set(receiver: ArtificialTaskValues, value: ApplicationUser?) { receiver.reporterId = value }
}
