/*
 * Groups fix versions that were added, removed and changed; isEmpty is true only when all three
 * sets are empty.
 */
package com.almworks.structure.gantt.util

import com.almworks.structure.gantt.FixVersion

data class VersionsDiff(val addedVersions: Set<FixVersion>,
                        val removedVersions: Set<FixVersion>,
                        val changedVersions: Set<FixVersion>
                       ) {
    val isEmpty: Boolean
        get() = addedVersions.isEmpty() && removedVersions.isEmpty() && changedVersions.isEmpty()
}
