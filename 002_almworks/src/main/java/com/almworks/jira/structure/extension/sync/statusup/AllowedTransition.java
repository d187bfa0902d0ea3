/*
 * An immutable pairing of a workflow name with an action id. StatusRollupSyncParams builds these
 * from its stored list entries and writes them back as two-key maps.
 */
package com.almworks.jira.structure.extension.sync.statusup;

/**
 * There are no equals or hashCode overrides, so instances compare by identity.
 */
class AllowedTransition {
  private final String myWorkflowName;
  private final int myActionId;

  public AllowedTransition(String workflowName, int actionId) {
    myWorkflowName = workflowName;
    myActionId = actionId;
  }

  public int getActionId() {
    return myActionId;
  }

  public String getWorkflowName() {
    return myWorkflowName;
  }

  @Override
  public String toString() {
    return "AllowedTransition{" +
      "myWorkflowName='" + myWorkflowName + '\'' +
      ", myActionId=" + myActionId +
      '}';
  }
}
