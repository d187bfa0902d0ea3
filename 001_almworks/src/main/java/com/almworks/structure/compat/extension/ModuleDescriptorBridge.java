package com.almworks.structure.compat.extension;

/**
 * A plug-in module descriptor of the host, seen the same way on every host version.
 */
public interface ModuleDescriptorBridge<T> {
  /**
   * The module the descriptor provides, typed by T on every host version.
   */
  T getModule();

  String getCompleteKey();

  String getPluginKey();
}
