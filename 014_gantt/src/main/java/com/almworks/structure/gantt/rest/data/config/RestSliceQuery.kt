/*
 * Describes a slice query: an integer type id, which parseQueryType maps to SliceQueryType, plus
 * optional query, issue type and structure type values.
 */
package com.almworks.structure.gantt.rest.data.config

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestSliceQuery {
  val type: Int
  val query: String?
  val issueTypes: List<String>?
  val structureType: Int?
}
