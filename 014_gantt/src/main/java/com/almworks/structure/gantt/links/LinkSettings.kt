/*
 * Value pairing a dependency type with a link direction, as built by getLinkSettings.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.BarDependency.Type

data class LinkSettings(val type: Type, val direction: LinkDirection)
