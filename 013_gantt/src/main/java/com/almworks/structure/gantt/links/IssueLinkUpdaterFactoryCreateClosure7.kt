/*
 * A callback that ignores its link component and id and always succeeds with a null payload, so
 * this step never blocks an update.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.links.LinkTypeIdentity.JiraLinkType
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange

internal class IssueLinkUpdaterFactoryCreateClosure7 : suspend (DirectedLinkComponent<JiraLinkType>, Long?) -> Result<GanttChange> {
	/**
	 * Result.success(null) carries no change.
	 */
	override suspend fun invoke(link: DirectedLinkComponent<JiraLinkType>, id: Long?): Result<GanttChange> = Result.success(null)
}
