/*
 * Lets implementers report sandbox flags for a resource item.
 */
package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.attributes.AttributeFlags
import com.almworks.structure.gantt.attributes.ResourceSandboxFlag
import com.almworks.structure.gantt.attributes.emptyAttributeFlags

interface ResourceSandboxFlagsProvider {
  /**
   * The default body returns an empty flag set, so implementations override this only when they
   * actually have flags to report.
   */
  fun getResourceSandboxFlags(identity: ItemIdentity): AttributeFlags<ResourceSandboxFlag> = emptyAttributeFlags()
}
