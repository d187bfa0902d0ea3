/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin;

public interface ModuleDescriptor<T> {
  String getKey();
  /** The plug-in key and the module key joined by a colon. */
  String getCompleteKey();
  Plugin getPlugin();
    T getModule();
    boolean isEnabled();
    String getPluginKey();
    java.util.Map<String, String> getParams();
    Class<T> getModuleClass();
  String getName();
    boolean isEnabledByDefault();
    /** The module's resource of the type and name, or null. */
    default com.atlassian.plugin.elements.ResourceDescriptor getResourceDescriptor(String type, String name) {
        return null;
    }
}
