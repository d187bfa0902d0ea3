package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat

/**
 * The icon attribute specs that loaders of this package give (written from its caller, `ArtificialTaskAttributeProvider`;
 * the 2G `attribute.IconProvider` names the same spec on the older API).
 */
object IconProvider {
  @JvmField
  val PRIORITY_ICON_SPEC = AttributeSpec("priority.icon", ValueFormat.HTML)
}
