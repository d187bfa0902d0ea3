/*
 * Public lookup of a non-null availability for a resource item, plus a default availability that
 * needs no item.
 */
package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.item.ItemIdentity
import com.atlassian.annotations.PublicApi

@PublicApi
interface ResourceAvailabilityProvider {
  fun getAvailability(resourceItemId: ItemIdentity): ResourceAvailability
  fun getDefaultAvailability(): ResourceAvailability
}
