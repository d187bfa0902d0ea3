package com.almworks.structure.compat.webresource;

/**
 * The host's web-resource manager, the same on every host version (implemented by the J9 and J10
 * twins).
 */
public interface WebResourceManagerBridge {
  /**
   * Takes a complete module key, as ModuleDescriptorBridge.getCompleteKey gives.
   */
  void requireResource(String moduleCompleteKey);

  void requireResourcesForContext(String context);

  /**
   * The tags of the resources required so far.
   */
  String getRequiredResources();

  boolean putMetadata(String key, String value);
}
