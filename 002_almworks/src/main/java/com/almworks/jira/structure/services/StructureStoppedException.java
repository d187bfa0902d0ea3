/*
 * Thrown while Structure is stopped. The message names the stopped component and asks callers to
 * wait for re-enable.
 */
package com.almworks.jira.structure.services;

public class StructureStoppedException extends IllegalStateException {
  public StructureStoppedException(Object who) {
    super("Structure(" + who + ") has been stopped\n\nStructure Restore may be in progress -- please wait until the plugin is re-enabled\n\n");
  }
}
