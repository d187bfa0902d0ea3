/*
 * Ties a stop callback to the lifecycle of one plugin module. `install` builds a listener and
 * registers it with the plugin event manager, which then calls the annotated handlers. Framework
 * shutdown and warm restart stop unconditionally. Plugin disable, uninstall and refresh stop only
 * when the event's plugin key matches, and module disable needs both the plugin key and the module
 * key to match. Stopping unregisters the listener before running the callback.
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

import org.jetbrains.annotations.NotNull;

/**
 * Runs a stop callback once when the given plugin module is disabled, its plugin is disabled, uninstalled
 * or refreshed, or the plugin framework shuts down or restarts.
 */
public final class ModuleStopListener {
  private final PluginEventManager myPluginEventManager;
  private final String myModuleKey;
  private final Runnable myStop;
  private final String myPluginKey;

  /**
   * Private, so every instance comes from `install` and is registered as soon as it is built.
   */
  private ModuleStopListener(PluginEventManager pluginEventManager, String pluginKey, String moduleKey, Runnable stop) {
    myPluginEventManager = pluginEventManager;
    myModuleKey = moduleKey;
    myStop = stop;
    myPluginKey = pluginKey;
  }

  public static void install(@NotNull PluginEventManager pluginEventManager, @NotNull String pluginKey, @NotNull String moduleKey, @NotNull Runnable stop) {
    pluginEventManager.register(new ModuleStopListener(pluginEventManager, pluginKey, moduleKey, stop));
  }

  public void stop() {
    // Unregistering first means events arriving after this one are no longer delivered here, so
    // they cannot reach the callback again.
    myPluginEventManager.unregister(this);
    if (myStop != null)
      myStop.run();
  }

  @PluginEventListener
  public void onShutdown(PluginFrameworkShutdownEvent event) {
    stop();
  }

  @PluginEventListener
  public void onPluginDisabled(PluginDisabledEvent event) {
    if (event == null) return;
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
    // Both keys must match, so a module with the same key in another plugin is ignored.
    if (myPluginKey.equals(plugin.getKey()) && myModuleKey.equals(module.getKey())) {
      stop();
    }
  }

  @PluginEventListener
  public void onPluginUninstalledEvent(PluginUninstalledEvent event) {
    if (event == null) return;
    stopIfMe(event.getPlugin());
  }

  @PluginEventListener
  public void onPluginRefreshedEvent(PluginRefreshedEvent event) {
    if (event == null) return;
    stopIfMe(event.getPlugin());
  }

  /**
   * Matches on plugin key alone, so any plugin-level event for the owning plugin stops this
   * module.
   */
  protected void stopIfMe(Plugin plugin) {
    if (plugin == null) return;
    if (myPluginKey.equals(plugin.getKey()))
      stop();
  }
}
