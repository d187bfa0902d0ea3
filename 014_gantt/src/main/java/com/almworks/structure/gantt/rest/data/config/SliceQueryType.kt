/*
 * Lists the slice query kinds, each with the fixed integer id that parseQueryType matches.
 */
package com.almworks.structure.gantt.rest.data.config

import com.atlassian.annotations.PublicApi

@PublicApi
enum class SliceQueryType(val typeId: Int) {
  ALL(0),
  JQL(1),
  ISSUE_TYPES(2),
  STRUCTURE_TYPE(3)
}
