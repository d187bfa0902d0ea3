/*
 * Resolves a bar type per row after a warm-up over row ids.
 */
package com.almworks.structure.gantt.assembly

import com.almworks.integers.LongSet

interface BarTypeResolver {
    fun warmUp(rows: LongSet)

    fun resolveType(rowId: Long): BarTypeResolution?
}
