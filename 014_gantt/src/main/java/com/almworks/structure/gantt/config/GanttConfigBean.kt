/*
 * Exposes a config's id, parameters and explicit slices, and derives a base slice from the
 * top-level params.
 */
package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.rest.data.config.SliceQueryType
import com.atlassian.annotations.PublicApi

@PublicApi
interface GanttConfigBean {

    val id: Long
    val params: Map<String, Any?>
    val slices: List<SliceParams>

    /**
     * baseSlice is rebuilt on each access, and it always comes after the explicit slices.
     */
    val allSlices: List<SliceParams> get() = slices + baseSlice()
    fun baseSlice(): SliceParams = params.asSliceParams()
}

/**
 * The base slice uses query type ALL and holds the whole params map.
 */
internal fun Map<String, Any?>.asSliceParams() = SliceParams(
    SliceQueryDescription(SliceQueryType.ALL, null, null),
    "",
    true,
    GanttConfigKeys.BASE_SLICE_SECTIONS,
    this,
)
