/*
 * A function that tests a LinkDirection for being non-null with Objects.nonNull.
 */
package com.almworks.structure.gantt.rest

import com.almworks.structure.gantt.links.LinkDirection
import java.util.Objects

internal object AbstractConfigValidatorConfiguredLinksLinkDirectionsClosure: Function1<LinkDirection, Boolean> {
  override operator fun invoke(it: LinkDirection): Boolean = Objects.nonNull(it)
}
