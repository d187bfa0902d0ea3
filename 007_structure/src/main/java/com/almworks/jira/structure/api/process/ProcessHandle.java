package com.almworks.jira.structure.api.process;

/**
 * <p>Represents a managed process which can be reported on and controlled by the user.</p>
 */
public interface ProcessHandle extends ProcessInfo, ProcessFeedback, ProcessUIController {
  /**
   * Returns the ID of this process handle.
   * @return ID of this process
   */
  long getId();
}
