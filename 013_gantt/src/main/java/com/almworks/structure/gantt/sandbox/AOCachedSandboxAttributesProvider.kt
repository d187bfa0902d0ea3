/*
 * Serves the per-item bar attributes of a gantt from a slowly expiring cache. On a miss it fills
 * the entry by streaming every BarAttributesAO row whose C_GANTT_ID matches. Changes to stored
 * rows become visible only after invalidate for that gantt, clearCaches, or the cache timeout.
 */
package com.almworks.structure.gantt.sandbox

import com.almworks.jira.structure.api.lifecycle.CachingComponent
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.commons.platform.CommonCacheSettings
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.gantt.GanttUtils
import com.almworks.structure.gantt.attributes.InternalBarAttributes
import com.almworks.structure.gantt.storage.entity.BarAttributesAO
import com.atlassian.jira.user.ApplicationUser
import net.java.ao.EntityStreamCallback
import java.util.Collections

class AOCachedSandboxAttributesProvider(
        private val aoHelper: AOHelper,
        syncToolsFactory: SyncToolsFactory
) : SandboxAttributesProvider, CachingComponent {

    /**
     * Keyed by gantt id; a miss calls load, and the expiry timeout is read from the named setting.
     */
    private val cache: Cache<Long, Map<String, InternalAttributesDto>> = syncToolsFactory
            .getCache<Long, Map<String, InternalAttributesDto>>(
                    CACHE_NAME,
                    CommonCacheSettings.slowlyExpiring("structure.gantt.internal-attrs.cache.timeout")
            ) { ganttId -> load(ganttId) }

    override fun get(ganttId: Long): Map<String, InternalBarAttributes> {
        return try {
            // A failure inside load arrives as Cache.LoadException and is converted by
            // GanttUtils.toGanttException before being rethrown.
            cache.get(ganttId)
        } catch (exception: Cache.LoadException) {
            throw GanttUtils.toGanttException(exception)
        }
    }

    /**
     * Drops only this gantt's entry, so the next get reloads it from the database.
     */
    override fun invalidate(ganttId: Long) {
        cache.invalidate(ganttId)
    }

    @Suppress("UNUSED")
    override fun clearCaches() {
        cache.invalidateAll()
    }

    @Suppress("UNUSED_PARAMETER")
    override fun clearUserCaches(user: ApplicationUser) {
        // not implemented
    }

    /**
     * A gantt with no rows yields an empty map, which is cached like any other result.
     */
    private fun load(ganttId: Long): Map<String, InternalAttributesDto> {
        val result = mutableMapOf<String, InternalAttributesDto>()
        val callback = EntityStreamCallback<BarAttributesAO, Long> { ao ->
            val dto = InternalAttributesDto(ao)
            // Keyed by item id: if two rows share an item id, the row streamed later replaces the
            // earlier one.
            result[dto.itemId] = dto
        }
        aoHelper.stream(BarAttributesAO::class.java, callback, AOHelper.whereEq("C_GANTT_ID", ganttId))
        // Read-only because the same cached map instance is handed to every caller.
        return Collections.unmodifiableMap(result)
    }

    companion object {
        private const val CACHE_NAME = "gantt-cache-internal-attrs"
    }
}
