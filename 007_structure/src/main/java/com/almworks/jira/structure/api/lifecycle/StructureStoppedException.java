package com.almworks.jira.structure.api.lifecycle;

/**
 * Thrown by a component that is called after the plugin (or the component) has been stopped.
 * Unchecked so it can escape any call without being declared.
 */
public class StructureStoppedException extends IllegalStateException {
  /**
   * who goes into the message through its toString, so pass something that names the stopped
   * component.
   */
  public StructureStoppedException(Object who) {
    super("Structure(" + who + ") has been stopped\n\nStructure Restore may be in progress -- please wait until the plugin is re-enabled\n\n");
  }
}
