/*
 * Lazily built debug message for a link that still exists after removal, naming its source, target
 * and type.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.links.LinkTypeIdentity.JiraLinkType

internal class IssueLinkUpdaterFactoryCreateClosure6x1(
	private val source: LinkEnd,
	private val target: LinkEnd,
	private val typeId: JiraLinkType
) : () -> String {
	override fun invoke() = "Link still exists: source: $source, target: $target, typeId: $typeId"
}
