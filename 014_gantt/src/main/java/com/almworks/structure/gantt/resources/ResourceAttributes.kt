/*
 * Immutable value holding a resource's time zone, work calendar id, availability and sandbox
 * flags; all but the flags may be null.
 */
package com.almworks.structure.gantt.resources

import com.almworks.structure.gantt.attributes.AttributeFlags
import com.almworks.structure.gantt.attributes.ResourceSandboxFlag
import com.almworks.structure.gantt.attributes.emptyAttributeFlags
import com.atlassian.annotations.PublicApi
import java.time.ZoneId

@PublicApi
data class ResourceAttributes(
  val timezone: ZoneId?,
  val workCalendarId: Long?,
  val resourceAvailability: ResourceAvailability?,
  val sandboxFlags: AttributeFlags<ResourceSandboxFlag> = emptyAttributeFlags()
)
