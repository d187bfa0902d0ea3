/*
 * Builds a message only when invoked, reporting a dependency update request as empty and showing
 * its old and new values.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.services.change.BarDependencyChange

internal class DependencyUpdateVisitorVisitDependencyChangeClosure2(
    private val change: BarDependencyChange
) : () -> String {
    override fun invoke(): String =
        "Empty dependency update request: ${change.oldValue} -> ${change.newValue}"
}
