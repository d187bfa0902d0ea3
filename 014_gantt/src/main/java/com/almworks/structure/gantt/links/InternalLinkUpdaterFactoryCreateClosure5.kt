/*
 * Has the same create-check function type as the other create closures, but ignores both
 * arguments.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange

internal class InternalLinkUpdaterFactoryCreateClosure5 :
    suspend (List<DirectedLinkComponent<LinkTypeIdentity.InternalLinkType>>, ResolvedDependency<out LinkTypeIdentity.InternalLinkType>) -> Result<GanttChange>? {

    override suspend fun invoke(
        components: List<DirectedLinkComponent<LinkTypeIdentity.InternalLinkType>>,
        dependency: ResolvedDependency<out LinkTypeIdentity.InternalLinkType>
    ): Result<GanttChange>? {
        // Null is the same "no failure" outcome that the other checks return.
        return null
    }
}
