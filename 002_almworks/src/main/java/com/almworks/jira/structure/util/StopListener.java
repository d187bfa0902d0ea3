/*
 * Registers a one-shot listener that runs a stop callback when the plugin framework shuts down or
 * warm-restarts, when the named module of the plugin keyed "com.almworks.jira.structure" is
 * disabled, or when that plugin is disabled, uninstalled or refreshed. Each path ends in stop(),
 * which unregisters the listener before running the callback, so later events no longer reach it.
 */
package com.almworks.jira.structure.util;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginFrameworkShutdownEvent;
import com.atlassian.plugin.event.events.PluginFrameworkWarmRestartingEvent;
import com.atlassian.plugin.event.events.PluginModuleDisabledEvent;
import com.atlassian.plugin.event.events.PluginRefreshedEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;

/**
 * Listens for the plugin being disabled, uninstalled or refreshed, or the framework stopping, and calls the stop callback
 */
public final class StopListener {
  private final PluginEventManager myPluginEventManager;
  private final String myModuleKey;
  private final Runnable myStop;

  private StopListener(PluginEventManager pluginEventManager, String moduleKey, Runnable stop) {
    myPluginEventManager = pluginEventManager;
    myModuleKey = moduleKey;
    myStop = stop;
  }

  public static void install(PluginEventManager pluginEventManager, String moduleKey, Runnable stop) {
    pluginEventManager.register(new StopListener(pluginEventManager, moduleKey, stop));
  }

  public void stop() {
    myPluginEventManager.unregister(this);
    if (myStop != null) {
      myStop.run();
    }
  }

  @PluginEventListener
  public void onShutdown(PluginFrameworkShutdownEvent event) {
    // Shutdown and warm restart trigger stop unconditionally, without checking which plugin is
    // involved.
    stop();
  }

  @PluginEventListener
  public void onPluginDisabled(PluginDisabledEvent event) {
    if (event == null)
      return;
    stopIfMe(event.getPlugin());
  }

  @PluginEventListener
  public void onFrameworkRestarting(PluginFrameworkWarmRestartingEvent event) {
    stop();
  }

  @PluginEventListener
  public void onModuleDisabled(PluginModuleDisabledEvent event) {
    if (event == null) return;
    ModuleDescriptor module = event.getModule();
    if (module == null) return;
    Plugin plugin = module.getPlugin();
    if (plugin == null) return;
    // Both keys must match, so a disabled module with the same key in another plugin is ignored.
    if ("com.almworks.jira.structure".equals(plugin.getKey())
        && myModuleKey.equals(module.getKey())) {
      stop();
    }
  }

  @PluginEventListener
  public void onPluginUninstalledEvent(PluginUninstalledEvent event) {
    if (event == null)
      return;
    stopIfMe(event.getPlugin());
  }

  @PluginEventListener
  public void onPluginRefreshedEvent(PluginRefreshedEvent event) {
    if (event == null) return;
    stopIfMe(event.getPlugin());
  }

  /**
   * Matches on the plugin key alone, so any disable, uninstall or refresh of this plugin stops the
   * listener regardless of the module key.
   */
  protected void stopIfMe(Plugin plugin) {
    if (plugin == null) return;
    if ("com.almworks.jira.structure".equals(plugin.getKey())) {
      stop();
    }
  }
}
