/*
 * A callback that accepts a link component and does nothing with it.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.links.LinkTypeIdentity.JiraLinkType

internal class IssueLinkUpdaterFactoryCreateClosure8 : suspend (DirectedLinkComponent<JiraLinkType>) -> Unit {
	override suspend fun invoke(link: DirectedLinkComponent<JiraLinkType>) {
	}
}
