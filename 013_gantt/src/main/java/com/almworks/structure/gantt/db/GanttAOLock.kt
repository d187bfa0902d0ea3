/*
 * Gives the Gantt module its own Active Objects lock by handing the shared base class the given
 * services and the fixed name "Gantt".
 */
package com.almworks.structure.gantt.db

import com.almworks.structure.commons.db.AOLockBase
import com.almworks.structure.commons.lifecycle.AOInitializer
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.atlassian.activeobjects.external.ActiveObjects

class GanttAOLock(
    ao: ActiveObjects, syncToolsFactory: SyncToolsFactory, aoInitializer: AOInitializer
) : AOLockBase(ao, syncToolsFactory, aoInitializer, "Gantt")
