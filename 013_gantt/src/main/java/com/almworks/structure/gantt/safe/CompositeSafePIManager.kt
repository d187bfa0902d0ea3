/*
 * Builds the PI list chain once: storage, wrapped by the cache, wrapped by SecureSafePIManager,
 * and every SafePIManager call enters at the outer layer. Lifecycle hooks reach inner layers
 * directly: startComponent seeds the default list through the storage layer, bypassing permission
 * checks and the cache. clearCaches empties the cache layer, and defaultPIListId is answered by
 * storage. clearUserCaches does nothing.
 */
package com.almworks.structure.gantt.safe

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.lifecycle.CachingComponent
import com.almworks.jira.structure.api.property.PropertyService
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.gantt.services.PermissionService
import com.atlassian.jira.user.ApplicationUser

class CompositeSafePIManager(
        aoHelper: AOHelper,
        syncToolsFactory: SyncToolsFactory,
        helper: StructurePluginHelper,
        propertyService: PropertyService,
        permissionService: PermissionService
) : LifecycleAwareComponent(), CachingComponent, SafePIManager, DefaultPIListProvider {

    private val aoSafePIManager = AOSafePIManager(aoHelper, syncToolsFactory, helper, propertyService)
    private val cachedSafePIManager = CachedSafePIManager(syncToolsFactory, aoSafePIManager)
    /**
     * Permission checks sit outside the cache, so cached results are still subject to them.
     */
    private val delegate = SecureSafePIManager(cachedSafePIManager, permissionService)

    override fun list(): List<PIList> = delegate.list()

    override fun get(id: Long): PIList? = delegate.get(id)

    override fun create(name: String, increments: List<Increment>): PIList = delegate.create(name, increments)

    override fun delete(piListId: Long): Boolean = delegate.delete(piListId)

    override fun update(piList: PIList): PIList = delegate.update(piList)

    override fun startComponent() {
        aoSafePIManager.ensureHasDefaultPIList()
    }

    override fun clearCaches() {
        cachedSafePIManager.clearCaches()
    }

    @Deprecated("use clearUserCaches(string)")
    override fun clearUserCaches(user: ApplicationUser) {
        return
    }

    override fun defaultPIListId(): Long? {
        return aoSafePIManager.defaultPIListId()
    }
}
