/*
 * Registers a one-shot listener with the plugin event manager that waits until a named module of
 * the plugin keyed "com.almworks.jira.structure" becomes available, then unregisters itself and
 * runs the given callback. The callback may be null, in which case the listener only unregisters.
 */
package com.almworks.jira.structure.util;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginModuleAvailableEvent;

/**
 * Listens for the plugin module availability and calls the start callback
 */
public final class StartListener {
  private final PluginEventManager myPluginEventManager;
  private final String myModuleKey;
  private final Runnable myStart;

  private StartListener(PluginEventManager pluginEventManager, String moduleKey, Runnable start) {
    myPluginEventManager = pluginEventManager;
    myModuleKey = moduleKey;
    myStart = start;
  }

  public static void install(PluginEventManager pluginEventManager, String moduleKey, Runnable start) {
    pluginEventManager.register(new StartListener(pluginEventManager, moduleKey, start));
  }

  public void start() {
    // Unregistering before running the callback keeps the listener from firing again on later
    // availability events for the same module.
    myPluginEventManager.unregister(this);
    if (myStart != null) {
      myStart.run();
    }
  }

  @PluginEventListener
  public void onModuleAvailable(PluginModuleAvailableEvent event) {
    if (event == null) return;
    ModuleDescriptor module = event.getModule();
    if (module == null) return;
    Plugin plugin = module.getPlugin();
    if (plugin == null) return;
    if ("com.almworks.jira.structure".equals(plugin.getKey())
        && myModuleKey.equals(module.getKey())) {
      start();
    }
  }
}
