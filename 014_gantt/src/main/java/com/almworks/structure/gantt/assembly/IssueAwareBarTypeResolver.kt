/*
 * Marks every row that the identity provider sees as an issue as a changeable Task bar; other rows
 * get null.
 */
package com.almworks.structure.gantt.assembly

import com.almworks.integers.LongSet
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.identity.ItemIdentityProvider

class IssueAwareBarTypeResolver(private val idProvider: ItemIdentityProvider): BarTypeResolver {
    /**
     * Needs no preloaded data.
     */
    override fun warmUp(rows: LongSet) {
    }

    override fun resolveType(rowId: Long): BarTypeResolution? {
        val type = BarType.TASK
        // Null lets later resolvers decide.
        return if (idProvider.isIssue(rowId)) type.toChangeableResolution() else null
    }

}
