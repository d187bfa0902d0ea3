/*
 * Result of applying attribute changes: both cases keep the changes that were applied, and Failure
 * also carries the failing Result.
 */
package com.almworks.structure.gantt.action

import com.almworks.structure.gantt.action.data.AttributeChange
import com.almworks.structure.gantt.services.Result

sealed class DataChangeUpdateResult {
    data class Success(val appliedChanges: List<AttributeChange>): DataChangeUpdateResult()
    data class Failure(val appliedChanges: List<AttributeChange>, val failedResult: Result<*>): DataChangeUpdateResult()
}
