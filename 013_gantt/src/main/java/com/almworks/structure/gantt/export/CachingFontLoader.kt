/*
 * Loads AWT fonts by name through a fast-expiring local cache whose misses are filled by FontIO,
 * so repeated exports reuse parsed fonts instead of reading resources again; clearCaches empties
 * the cache, and the next loadFont then parses from resources anew.
 */
package com.almworks.structure.gantt.export

import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.commons.platform.CommonCacheSettings
import com.almworks.structure.commons.platform.LocalCacheSettings
import com.almworks.structure.commons.platform.SyncToolsFactory
import java.awt.Font

class CachingFontLoader(syncToolsFactory: SyncToolsFactory) : FontLoader {

    private val fontCache: Cache<String, Font> = syncToolsFactory.getLocalCache(
        "structure-gantt-font-cache",
        LocalCacheSettings.fromCommon(
            CommonCacheSettings.fastExpiring("structure-gantt-font-cache-timeout")
        ),
        FontIO())

    override suspend fun loadFont(fontName: String): Font = fontCache[fontName]

    fun clearCaches() {
        fontCache.invalidateAll()
    }
}
