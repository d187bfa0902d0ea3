/*
 * Describes a slice query by its type, optional query text, issue types and structure type.
 * @JvmOverloads gives Java callers a three-argument constructor that leaves structureType null.
 */
package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.rest.data.config.SliceQueryStructureType

import com.almworks.structure.gantt.rest.data.config.SliceQueryType
import com.atlassian.annotations.PublicApi

@PublicApi
data class SliceQueryDescription @JvmOverloads constructor(
    val type: SliceQueryType,
    val query: String?,
    val issueTypes: List<String>?,
    val structureType: SliceQueryStructureType? = null
)
