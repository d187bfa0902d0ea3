/*
 * Stateless singleton that ignores both row sets, so it gives the same result for any rows.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.integers.LongSet
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.links.BarDependencyId
import com.almworks.structure.gantt.links.BarDependencyProvider

/**
 * Returns empty dependency map
 */
object SandboxDependencyProviderStub : BarDependencyProvider {
    override fun getDependencies(rows: LongSet, allRows: LongSet): Map<BarDependencyId, BarDependency> {
        return emptyMap()
    }
}
