/*
 * Tries several resolvers in order and returns the first non-null resolution for a row. Every
 * resolver is warmed up with the same rows.
 */
package com.almworks.structure.gantt.assembly

import com.almworks.integers.LongSet
import org.apache.commons.lang3.Validate

class BarTypeResolverComposite(vararg resolvers: BarTypeResolver): BarTypeResolver {

    private val resolvers = resolvers.toList()

    init {
        // At least one resolver is required.
        Validate.notEmpty(resolvers, "bar type resolvers cannot be empty")
    }

    override fun warmUp(rows: LongSet) {
        resolvers.forEach { it.warmUp(rows) }
    }

    override fun resolveType(rowId: Long): BarTypeResolution? {
        // The order of the resolvers sets their priority.
        resolvers.forEach {
            val resolution = it.resolveType(rowId)
            if (resolution != null) {
                return resolution
            }
        }
        return null
    }
}
