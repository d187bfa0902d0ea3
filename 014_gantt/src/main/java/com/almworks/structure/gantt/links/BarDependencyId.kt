/*
 * Identifies a dependency by its source row, target row and type, with equality over all three.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.BarDependency
import com.atlassian.annotations.PublicApi

@PublicApi
data class BarDependencyId(val sourceRow: Long, val targetRow: Long, val type: BarDependency.Type)
