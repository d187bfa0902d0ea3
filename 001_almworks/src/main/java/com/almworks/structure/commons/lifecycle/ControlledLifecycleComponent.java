package com.almworks.structure.commons.lifecycle;

/**
 * A component that is started and stopped explicitly when the plugin starts and stops.
 */
public interface ControlledLifecycleComponent {
  /**
   * Either callback may throw any checked exception, which callers must handle.
   */
  void onPluginStart() throws Exception;

  void onPluginStop() throws Exception;
}
