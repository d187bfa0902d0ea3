/*
 * Paired accessor objects: get reads and set writes creator on ArtificialTaskValues, typed here as
 * an ApplicationUser, and set also accepts null.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.art.ArtificialTaskValues
import com.atlassian.jira.user.ApplicationUser

object ArtificialTaskAttributeProviderClosure24 {
  fun get(receiver: ArtificialTaskValues) = receiver.creator
  fun set(receiver: ArtificialTaskValues, value: ApplicationUser?) { receiver.creator = value }
}
