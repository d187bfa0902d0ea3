/*
 * Lists two slice query structure types, each with its own integer typeId.
 */
package com.almworks.structure.gantt.rest.data.config

import com.atlassian.annotations.PublicApi

@PublicApi
enum class SliceQueryStructureType(
    val typeId: Int
) {
    MEMO(1),
    PLANNING_TASK(2);
}
