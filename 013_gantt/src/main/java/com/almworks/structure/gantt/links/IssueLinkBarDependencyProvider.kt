/*
 * Turns Jira issue links into Gantt bar dependencies between structure rows. getDependencies maps
 * rows to issue ids through a RowIssueCache and asks the LinkExtractor only for links of issues in
 * the requested rows. It resolves link ends against every row in allRows, since one issue can sit
 * in several rows. Each link is oriented by the settings of its first source or first target row,
 * then expanded into one dependency per source and target row pair.
 */
package com.almworks.structure.gantt.links

import com.almworks.integers.LongArray
import com.almworks.integers.LongIterator
import com.almworks.integers.LongList
import com.almworks.integers.LongSet
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.util.RowIssueCache
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.links.extractors.LinkExtractor

class IssueLinkBarDependencyProvider(
    config: Config<*>,
    rowManager: RowManager?,
    idFactory: GanttIdFactory,
    private val linkExtractor: LinkExtractor
) : BarDependencyProvider {
  private val rowIssueCache = RowIssueCache(rowManager, false)
  private val lagTimeResolver = LagTimeResolver(config)
  private val linkConfigHelper = LinkConfigHelper(config, idFactory)

  override fun getDependencies(rows: LongSet, allRows: LongSet): Map<BarDependencyId, BarDependency> {
    val requiredIssueIds = HashSet<Long>(rows.size())
    rows.forEach { row: LongIterator ->
      val issueId = rowIssueCache.getIssueId(row.value())
      // An issue id of 0 means the row holds no issue and is skipped; if no requested row holds an
      // issue the method returns at once.
      if (issueId != 0L) requiredIssueIds += issueId
    }
    if (requiredIssueIds.isEmpty()) {
      return emptyMap()
    }
    val allIssueRows = LongObjHppcOpenHashMap<LongArray>()
    allRows.forEach { row: LongIterator ->
      val issueId = rowIssueCache.getIssueId(row.value())
      if (issueId != 0L) {
        // Groups rows by issue: if issue 10 sits in rows 5 and 7 the entry becomes [5, 7]; put
        // runs only when no list exists yet.
        allIssueRows[issueId]?.add(row.value()) ?: allIssueRows.put(issueId, LongArray.create(row.value()))
      }
    }
    val issueLinks = linkExtractor.extract(requiredIssueIds)
    val ganttDependencies = mutableMapOf<BarDependencyId, BarDependency>()
    issueLinks.forEach { link ->
      val sourceRows = allIssueRows[link.sourceId]
      val targetRows = allIssueRows[link.destinationId]
      if (sourceRows == null || sourceRows.isEmpty() || targetRows == null || targetRows.isEmpty()) return@forEach
      // Links between the same rows with the same dependency type end up in one ganttDependency that lists
      // all their linkTypeIds.
      val firstSourceRow = sourceRows[0]
      val firstTargetRow = targetRows[0]
      val linkTypeId = link.linkTypeId
      var dependencySourceRows: LongList? = null
      var dependencyTargetRows: LongList? = null
      // Only the first row of each side is consulted: FORWARD settings on the source row keep the
      // link's direction, otherwise BACKWARD settings on the first target row swap the sides, and
      // with neither the link yields no dependency.
      var settings = linkConfigHelper.getLinkSettings(firstSourceRow, linkTypeId)
      if (settings != null && settings.direction == LinkDirection.FORWARD) {
        // source blocks target, source is planned first
        dependencySourceRows = sourceRows
        dependencyTargetRows = targetRows
      } else {
        settings = linkConfigHelper.getLinkSettings(firstTargetRow, linkTypeId)
        if (settings != null && settings.direction == LinkDirection.BACKWARD) {
          // target blocks source, target is planned first
          dependencySourceRows = targetRows
          dependencyTargetRows = sourceRows
        }
      }
      if (dependencySourceRows != null) {
        // settings is non-null here, since dependencySourceRows is only assigned in a branch that
        // checked it.
        addGanttDependencies(link.linkTypeId, settings!!.type, dependencySourceRows, dependencyTargetRows!!, ganttDependencies)
      }
    }
    return ganttDependencies
  }

  private fun addGanttDependencies(
      linkTypeId: ItemIdentity,
      type: BarDependency.Type,
      sourceRows: LongList,
      targetRows: LongList,
      result: MutableMap<BarDependencyId, BarDependency>
  ) {
    sourceRows.forEach { sourceRow ->
      val lagTimePair = lagTimeResolver.resolveLagTime(sourceRow.value(), null, type)
      val lagTime = lagTimePair.left
      val isDefaultLagTime = lagTimePair.right
      targetRows.forEach { targetRow ->
        val id = BarDependencyId(sourceRow.value(), targetRow.value(), type)
        result.compute(id) { (sourceRow, targetRow), oldValue: BarDependency? ->
           if (oldValue == null) {
             BarDependency(type, sourceRow, targetRow, linkTypeId, lagTime, isDefaultLagTime)
           } else {
             // An existing entry keeps its rows and error and gains this link type id, while lag
             // and its default flag take the current values.
             BarDependency(type, oldValue.sourceRow, oldValue.targetRow, oldValue.linkTypeIds + linkTypeId,
                 oldValue.error, lagTime, isDefaultLagTime)
           }
        }
      }
    }
  }
}
