/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.event;

/** Delivers plug-in framework events to the methods of registered listeners marked {@link PluginEventListener}. */
public interface PluginEventManager {
  void register(Object listener);
  void unregister(Object listener);
}
