/*
 * Loads and saves one gantt's leveling delays as JSON in a ResourceLevelingDelaysAO row keyed by
 * gantt id. load only reads, and falls back to an empty bean when the row is missing or fromJson
 * yields null.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.storage.entity.ResourceLevelingDelaysAO
import com.almworks.structure.gantt.util.JsonUtil
import com.fasterxml.jackson.databind.ObjectMapper
import net.java.ao.DBParam

class LevelingDelayIO(private val ganttId: Long,
                      private val aoHelper: AOHelper) {
    private val mapper: ObjectMapper = JsonUtil.withUnknownPropertiesMapper()

    fun load(): ResourceLevelingDelays {
        val delaysAO = loadDelaysAO()
        val delaysBean = JsonUtil.fromJson(delaysAO?.data, ResourceLevelingDelaysBean::class.java, mapper) ?: ResourceLevelingDelaysBean.empty()
        return ResourceLevelingDelays.ofBean(delaysBean)
    }

    fun <T> update(updater: (ResourceLevelingDelaysBean) -> T): T {
        // The row is created first when missing, so the save below always has an entity to write
        // to.
        val delaysAO = loadDelaysAO() ?: create()
        val bean = JsonUtil.fromJson(delaysAO.data, ResourceLevelingDelaysBean::class.java, mapper) ?: ResourceLevelingDelaysBean.empty()
        // The updater mutates the bean in place. Only changes made before it returns are
        // serialized and saved, and its return value is passed through.
        val result = updater(bean)
        delaysAO.data = JsonUtil.toJson(bean)
        AOHelper.save(delaysAO)
        return result
    }

    fun delete() {
        aoHelper.delete(ResourceLevelingDelaysAO::class.java, ganttId)
    }

    private fun create(): ResourceLevelingDelaysAO {
        val params = arrayOf(DBParam(ResourceLevelingDelaysAO.GANTT_ID, ganttId))
        return aoHelper.create(ResourceLevelingDelaysAO::class.java, *params)
    }

    private fun loadDelaysAO(): ResourceLevelingDelaysAO? = aoHelper.get(ResourceLevelingDelaysAO::class.java, ganttId)
}
