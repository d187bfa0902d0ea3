/*
 * Paired accessor objects: get reads and set writes assigneeId on ArtificialTaskValues, typed here
 * as an ApplicationUser, and set accepts null.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.art.ArtificialTaskValues
import com.atlassian.jira.user.ApplicationUser

object ArtificialTaskAttributeProviderClosure23 {
  fun get(receiver: ArtificialTaskValues) = receiver.assigneeId
  fun set(receiver: ArtificialTaskValues, value: ApplicationUser?) { receiver.assigneeId = value }
}
