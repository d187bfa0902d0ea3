/*
 * Extension point that checks a dependency between two rows of one structure. It returns only
 * success or failure, with no payload.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicSpi

import kotlin.Unit

@PublicSpi
interface LinkableHelper {
    suspend fun checkDependency(structureId: Long, sourceRow: Long, targetRow: Long): Result<Unit>
}
