package com.almworks.jira.structure.api2g;

/**
 * Thrown by a component that is called after the plugin has been stopped (for example, while a restore
 * is in progress).
 */
public class StructureStoppedException extends IllegalStateException {
  /**
   * Unchecked, since it extends IllegalStateException, so callers need not declare it. The text of
   * who goes into the message.
   */
  public StructureStoppedException(Object who) {
    super("Structure(" + who + ") has been stopped\n\nStructure Restore may be in progress -- please wait until the plugin is re-enabled\n\n");
  }
}
