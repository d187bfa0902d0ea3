/*
 * Builds a message only when invoked, stating that the new dependency's lag time is greater than
 * 10000.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.BarDependency

internal class DependencyUpdateVisitorVisitDependencyChangeClosure3(
    private val newValue: BarDependency
) : () -> String {
    override fun invoke(): String = "Lag time ${newValue.lagTime} is greater than 10000"
}
