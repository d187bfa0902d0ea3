/*
 * Pairs a dependency type with a link direction, and equality compares both.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.BarDependency

data class LinkSettings(val type: BarDependency.Type, val direction: LinkDirection)
