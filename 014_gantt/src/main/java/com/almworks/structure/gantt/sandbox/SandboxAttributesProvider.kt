/*
 * Returns bar attributes keyed by string for a gantt ID, and lets callers invalidate that gantt's
 * entry.
 */
package com.almworks.structure.gantt.sandbox

import com.almworks.structure.gantt.attributes.InternalBarAttributes

interface SandboxAttributesProvider {
    operator fun get(ganttId: Long): Map<String, InternalBarAttributes>
    fun invalidate(ganttId: Long)
}
