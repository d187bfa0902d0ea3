/*
 * Describes a fix-version change either as a complete version list or as separate changed, removed
 * and added sets.
 */
package com.almworks.structure.gantt.services

import com.almworks.structure.gantt.FixVersion
import com.atlassian.annotations.PublicApi

@PublicApi
sealed class FixVersionsUpdate {
    class FullUpdate(val versions: Collection<FixVersion>) : FixVersionsUpdate()

    /**
     * Removed entries are identified only by a Long id.
     */
    class IncrementalUpdate(
            val changedVersions: Collection<FixVersion>,
            val removedVersions: Collection<Long>,
            val addedVersions: Collection<FixVersion>) : FixVersionsUpdate()

}
