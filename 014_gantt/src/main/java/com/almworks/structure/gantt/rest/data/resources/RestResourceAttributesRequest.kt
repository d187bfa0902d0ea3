/*
 * Identifies a resource by structure id and an optional resource item id.
 */
package com.almworks.structure.gantt.rest.data.resources

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestResourceAttributesRequest {
  val structureId: Long
  val resourceItemId: String?
}
