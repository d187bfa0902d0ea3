/*
 * Wraps another SafePIManager and caches get results per id in a named cache that loads through
 * the delegate on a miss. Values are Optional, so a missing list is cached as empty and repeat
 * lookups of absent ids also avoid the delegate. delete and update invalidate the id only after
 * the delegate returns, and list and create pass straight through.
 */
package com.almworks.structure.gantt.safe

import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.commons.platform.CommonCacheSettings
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.warn
import org.slf4j.Logger
import java.util.Optional

/*
    This class assumes calls are already checked for permissions and validated. It is already invoked from SecureSafePIManager.
*/
class CachedSafePIManager(
        syncToolsFactory: SyncToolsFactory,
        private val delegate: SafePIManager
) : SafePIManager {

    private val piListCache: Cache<Long, Optional<PIList>> = syncToolsFactory.getCache("piListIdToList",
            CommonCacheSettings.slowlyExpiring("structure.gantt.pilist.cache.timeout"), PIListCacheLoader()
    )

    override fun list(): List<PIList> {
        // TODO cache this
        return delegate.list()
    }

    override fun get(id: Long): PIList? {
        try {
            // A load failure is logged and then treated the same as a missing list.
            return piListCache.get(id).orElse(null)
        } catch (e: Cache.LoadException) {
            logger.warn { "Unable to load PIList with id = $id" }
        }
        return null
    }

    override fun create(name: String, increments: List<Increment>): PIList {
        return delegate.create(name, increments)
    }

    override fun delete(piListId: Long): Boolean {
        val result = delegate.delete(piListId)
        // Invalidated whatever the result, so a false delete still drops a stale empty entry.
        piListCache.invalidate(piListId)
        return result
    }

    override fun update(piList: PIList): PIList {
        val result = delegate.update(piList)
        piListCache.invalidate(piList.id)
        return result
    }

    fun clearCaches() {
        piListCache.invalidateAll()
    }

    private inner class PIListCacheLoader : Cache.Loader<Long, Optional<PIList>> {

        override fun load(piListId: Long): Optional<PIList> {
            return Optional.ofNullable(delegate.get(piListId))
        }
    }

    companion object {
        private val logger: Logger = createLogger()
    }
}
