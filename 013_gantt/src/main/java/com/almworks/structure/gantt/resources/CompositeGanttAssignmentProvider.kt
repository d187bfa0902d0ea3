/*
 * Serves resource assignments from a provider that is built lazily on the first bulk request.
 * Single-row lookups use that provider only if it already exists, and otherwise fall back to the
 * per-row loader.
 */
package com.almworks.structure.gantt.resources

import com.almworks.integers.LongArray
import com.almworks.integers.LongList

private class CompositeGanttAssignmentProvider(
  val createPreloadedProvider: () -> GanttAssignmentProvider,
  val loadSingleAssignment: (structureRowId: Long) -> ResourceAssignment?
) : GanttAssignmentProvider {
  /**
   * This stays null until the first bulk call; getAssignment never creates it.
   */
  private var preloadedProvider: GanttAssignmentProvider? = null

  override fun getAssignments(rows: LongList): List<ResourceAssignment> {
    return getPreloadedProvider().getAssignments(rows)
  }

  override fun getAssignmentsMap(rows: LongList): Map<Long, ResourceAssignment> {
    return getPreloadedProvider().getAssignmentsMap(rows)
  }

  fun getAssignment(rowId: Long): ResourceAssignment? {
    val preloaded = this.preloadedProvider
    if (preloaded != null) {
      // The single id is wrapped in a list, and the result is null when the map has no entry for
      // the row.
      return preloaded.getAssignmentsMap(LongArray.create(rowId))[rowId]
    }
    // This avoids building the whole preloaded provider just to answer one row.
    return loadSingleAssignment(rowId)
  }

  private fun getPreloadedProvider(): GanttAssignmentProvider {
    // Once created, the provider is stored and reused by every later bulk call.
    var preloaded = this.preloadedProvider
    if (preloaded == null) {
      preloaded = this.createPreloadedProvider()
      this.preloadedProvider = preloaded
    }
    return preloaded
  }
}
