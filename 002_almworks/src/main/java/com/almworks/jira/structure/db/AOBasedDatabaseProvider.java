package com.almworks.jira.structure.db;

import com.almworks.structure.commons.db.AOBasedDatabaseProviderBase;
import com.almworks.structure.commons.db.AOLock;
import com.almworks.structure.commons.lifecycle.AOInitializer;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.PluginAccessor;

/**
 * The main plug-in's database provider: the entities of its "ao" module.
 */
public class AOBasedDatabaseProvider extends AOBasedDatabaseProviderBase {
  public AOBasedDatabaseProvider(AOInitializer aoInitializer, ActiveObjects ao, AOLock aoLock, PluginAccessor pluginAccessor) {
    super(aoInitializer, ao, aoLock, pluginAccessor);
  }

  @Override
  protected String getPluginKey() {
    // The main plug-in's key, handed to the base class. It must stay this plug-in's key.
    return "com.almworks.jira.structure";
  }
}
