package com.almworks.structure.gantt.db

import com.almworks.structure.commons.db.AOBasedDatabaseProviderBase
import com.almworks.structure.commons.db.AOLock
import com.almworks.structure.commons.lifecycle.AOInitializer
import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.plugin.PluginAccessor

/**
 * The add-on's database provider: the entities of its "ao" module, behind its own ActiveObjects and lock.
 */
class GanttDatabaseProvider(
    aoInitializer: AOInitializer, ao: ActiveObjects, aoLock: AOLock, pluginAccessor: PluginAccessor
) : AOBasedDatabaseProviderBase(aoInitializer, ao, aoLock, pluginAccessor) {

    /**
     * The base class takes the add-on's plugin key from here, so it must be the key the add-on is
     * installed under.
     */
    override fun getPluginKey() = "com.almworks.structure.gantt"
}
