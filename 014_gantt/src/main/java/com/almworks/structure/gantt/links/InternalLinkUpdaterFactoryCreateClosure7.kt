/*
 * Sets the lag time on one directed link component. Issue-to-issue components are handed to the
 * factory's own lag method. Other components are updated in the dependency storage, keyed by gantt
 * id, source bar, target bar and link type. A rejected storage update becomes a localized failure.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange

internal class InternalLinkUpdaterFactoryCreateClosure7(
    private val factory: InternalLinkUpdaterFactory
) : suspend (DirectedLinkComponent<LinkTypeIdentity.InternalLinkType>, Long?) -> Result<GanttChange> {

    override suspend fun invoke(component: DirectedLinkComponent<LinkTypeIdentity.InternalLinkType>, lagTime: Long?): Result<GanttChange> {
        val (source, target, linkType) = component
        // The inner return leaves invoke directly with the factory's result, so the
        // if-expression's value is used only by the else branch.
        return if (component.issueToIssue) {
            return factory.setIssueToIssueDependencyLagTime(component, lagTime)
        } else {
            // A null lagTime is passed through unchanged, so storage decides what null means.
            val success = factory.dependencyStorage.setLag(factory.gantt.id, source.ganttId, target.ganttId, linkType.type, lagTime)
            if (success)
                // False from storage becomes an UPDATE_FAILURE with the "not-exists" message, and
                // the logged line holds all the keys used.
                Result.success(null) else {
                debug(factory.logger) { "Failed to set Lag time: ganttId: ${factory.gantt.id}; source: ${source.ganttId}; target: ${target.ganttId}; type: ${linkType.type}; lagTime: $lagTime" }
                Result.fail(Result.ErrorType.UPDATE_FAILURE, factory.i18n.getText("s.gantt.update.dependency.create.not-exists"))
            }
        }
    }
}
