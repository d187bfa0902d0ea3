package com.almworks.structure.commons.db;

import com.almworks.structure.commons.lifecycle.AOInitializer;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * The lock of another plug-in's own tables (an add-on's), under its own name.
 */
public abstract class AOLockBase extends AOLockImpl {
  /**
   * Only forwards its arguments; a subclass picks the name its lock goes by.
   */
  protected AOLockBase(ActiveObjects ao, SyncToolsFactory syncToolsFactory, AOInitializer aoInitializer, String name) {
    super(ao, syncToolsFactory, aoInitializer, name);
  }
}
