/*
 * Holds the format id and the matching ValueFormat that ties attribute values to the
 * LevelingPriority type.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.structure.gantt.leveling.LevelingPriority
import kotlin.jvm.JvmField

object LevelingPriorityFormat {
    const val LEVELING_PRIORITY_FORMAT_ID = "gantt-leveling-priority";

    /**
     * JvmField exposes this as a plain static field to Java callers, with no getter.
     */
    @JvmField
    val LEVELING_PRIORITY_FORMAT: ValueFormat<LevelingPriority> = ValueFormat(LEVELING_PRIORITY_FORMAT_ID, LevelingPriority::class.java)
}
