/*
 * Checks whether any non issue-to-issue component of a requested link already matches a stored
 * dependency of the same type between the same bars. It uses the factory's dependency storage,
 * gantt id, logger and i18n. If a match is found, it returns a failure result with a localized
 * message; otherwise it returns null.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange

/**
 * Fails the creation when a non issue-to-issue dependency between the same bars and of the same type already exists.
 */
internal class InternalLinkUpdaterFactoryCreateClosure2(
    internal val factory: InternalLinkUpdaterFactory
) : suspend (List<DirectedLinkComponent<LinkTypeIdentity.InternalLinkType>>, ResolvedDependency<out LinkTypeIdentity.InternalLinkType>) -> Result<GanttChange>? {

    override suspend fun invoke(
        components: List<DirectedLinkComponent<LinkTypeIdentity.InternalLinkType>>,
        dependency: ResolvedDependency<out LinkTypeIdentity.InternalLinkType>
    ): Result<GanttChange>? {
        // The search stops at the first match, and issue-to-issue components are never checked
        // against storage. An empty list gives null.
        val preexistedDependency = components.firstOrNull {
            val (source, target, typeId) = it
            !it.issueToIssue
                    && factory.dependencyStorage.count(factory.gantt.id, source.ganttId, target.ganttId, typeId.type) > 0
        }
        return if (preexistedDependency != null) {
            // The matching component is handed to the logger before the failure is returned.
            debug(factory.logger, InternalLinkUpdaterFactoryCreateInvokeSuspendInlinedLetLambda2x1(preexistedDependency, this))
            Result.fail(Result.ErrorType.UPDATE_FAILURE, factory.i18n.getText("s.gantt.update.dependency.create.preexisted"))
        } else null
    }
}
