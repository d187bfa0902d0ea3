/*
 * Before removal, maps each component to its existing Jira link and stores that map in the cache
 * shared with the delete callback. If no component maps to a link, it logs the dependency and
 * returns a LINK_TYPE_NOT_FOUND failure. Otherwise it returns null, so removal can go ahead.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.links.LinkTypeIdentity.JiraLinkType
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange
import com.atlassian.jira.issue.link.IssueLink
import java.util.concurrent.atomic.AtomicReference

internal class IssueLinkUpdaterFactoryCreateClosure5(
	private val cachedLinks: AtomicReference<Map<DirectedLinkComponent<JiraLinkType>, IssueLink>?>,
	private val factory: IssueLinkUpdaterFactory
) : suspend (List<DirectedLinkComponent<JiraLinkType>>, ResolvedDependency<out JiraLinkType>) -> Result<GanttChange>? {
	// Caches the existing Jira links of the components; fails when none of them were found
	override suspend fun invoke(components: List<DirectedLinkComponent<JiraLinkType>>, dependency: ResolvedDependency<out JiraLinkType>): Result<GanttChange>? {
		// Replaces the whole cache on each call; mapNotNull drops components whose mapping is
		// null, and toMap keeps the last entry for any duplicate key.
		cachedLinks.set(components.asSequence().mapNotNull(IssueLinkUpdaterFactoryCreateClosure5x1( factory )).toMap())
		return when {
			// An empty cache means there is nothing to delete, for example when every component
			// maps to null.
			cachedLinks.get()!!.isEmpty() ->
				(dependency.type as DependencyTypeInfo.External)
						.also { debug(factory.log, IssueLinkUpdaterFactoryCreateClosure5x2(it, dependency)) }
						.let { Result.fail<GanttChange>(Result.ErrorType.LINK_TYPE_NOT_FOUND, factory.i18n.getText("s.gantt.update.dependency.link-type-not-found")) }
			else -> null
		}
	}
}
