package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.links.LinkTypeIdentity.JiraLinkType

/**
 * Exposes the link type's id as a Long for APIs keyed by numeric type ids.
 */
private val JiraLinkType.longLinkType get() = linkTypeId.longId
