package com.almworks.jira.structure.db

import com.almworks.structure.commons.db.AOLockBase
import com.almworks.structure.commons.lifecycle.AOInitializer
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.atlassian.activeobjects.external.ActiveObjects

/**
 * ActiveObjects lock for "Structure"
 */
class StructureAOLock(ao: ActiveObjects, syncToolsFactory: SyncToolsFactory, aoInitializer: AOInitializer) : AOLockBase(ao, syncToolsFactory, aoInitializer, "Structure")
