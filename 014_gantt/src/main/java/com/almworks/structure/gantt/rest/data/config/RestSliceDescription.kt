/*
 * Describes a slice: its query, name, enabled flag, parameter map, and sections stored as string
 * keys. containsSection checks a SliceSection by looking up its key in that list.
 */
package com.almworks.structure.gantt.rest.data.config

import com.almworks.structure.gantt.config.GanttConfigKeys
import com.atlassian.annotations.PublicApi

@PublicApi
interface RestSliceDescription {
    val query: RestSliceQuery
    val name: String
    val enabled: Boolean
    val sections: List<String>
    val params: Map<String, Any>

    fun containsSection(section: GanttConfigKeys.SliceSection) = sections.contains(section.key)
}
