/*
 * Rewrites bar resource attributes that name a user key when that key changes, and reports per
 * gantt how many bars name a key. Both paths rely on findRows, which streams the BarAttributesAO
 * rows with a non-null resource column, parses each stored value and keeps those of type "user"
 * whose key matches. The update path loads each matched entity, writes the new key, saves it, and
 * then invalidates sandbox attributes for each affected gantt.
 */
package com.almworks.structure.gantt.resources

import com.almworks.integers.LongOpenHashSet
import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.sandbox.SandboxAttributesProvider
import com.almworks.structure.gantt.storage.entity.BarAttributesAO
import com.almworks.structure.gantt.user.anonymize.GanttAnonymizeEntry
import com.almworks.structure.gantt.user.anonymize.GanttUserKeyChangedHandler

class AOResourceBarKeyChangeHandler(private val aoHelper: AOHelper,
                                    private val ganttManager: GanttManager,
                                    private val pluginHelper: StructurePluginHelper,
                                    private val sandboxAttributesProvider: SandboxAttributesProvider) : GanttUserKeyChangedHandler {

  private val logger by logger()


  override fun handleUserKeyChange(fromUserKey: String, toUserKey: String) {
    // This is a set, so a gantt with many changed bars is invalidated only once.
    val affectedGanttIds = LongOpenHashSet()
    findRows(fromUserKey).forEach { (ganttId, id, resValue) ->
      val aoToUpdate = aoHelper.get(BarAttributesAO::class.java, id) as BarAttributesAO

      // The parsed value is copied with toUserKey and serialized back into the string form stored
      // in the resource column.
      val resJson = resValue.copy(toUserKey).let { ServerResourceValueSerializer.serialize(it) }
      aoToUpdate.setResource(resJson)
      AOHelper.save(aoToUpdate)
      affectedGanttIds.add(ganttId)
    }
    // Invalidation runs only after every matched row has been saved.
    affectedGanttIds.forEach {
      sandboxAttributesProvider.invalidate(it.value())
    }
  }

  override fun getAffectedUserKeyChangedEntries(userKey: String): List<GanttAnonymizeEntry> {
    // Returns one entry per gantt, counting its matching bars; for example, three bars in one
    // gantt give a count of 3. If the gantt is not found, the name and structure id passed on are
    // null.
    return findRows(userKey).groupBy { (ganttId, _, _) -> ganttId }.map { (ganttId, rows) ->
      val gantt = ganttManager.getGantt(ganttId).orElse(null)
      val desc = pluginHelper.i18n.getText("s.gantt.anonymize.bar-attribute.resource.description", gantt?.name)
      GanttAnonymizeEntry(desc, gantt?.structureId, rows.size.toLong())
    }
  }

  private fun findRows(userKey: String): Set<MatchedRow> {
    val matchedIds = HashSet<MatchedRow>()
    // The whereNotNull filter narrows the query in the database. Values that parseQuietly cannot
    // parse yield null and are skipped.
    aoHelper.stream(BarAttributesAO::class.java, { bar ->
      val resource = bar.run { resource }
      if (resource != null) {
        ServerResourceValueSerializer.parseQuietly(resource, logger)?.let { resVal ->
          if (resVal.type == "user" && resVal.resourceKey == userKey) {
            matchedIds.add(MatchedRow(bar.ganttId, bar.id, resVal))
          }
        }
      }
    },  AOHelper.whereNotNull("C_RESOURCE"))
    return matchedIds
  }


}
