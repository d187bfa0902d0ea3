/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin;

public interface ModuleDescriptor<T> {
  String getKey();
  /** The plug-in key and the module key joined by a colon. */
  String getCompleteKey();
  Plugin getPlugin();
  T getModule();
  String getName();
    boolean isEnabled();
    String getPluginKey();
    java.util.Map<String, String> getParams();
    Class<T> getModuleClass();
}
