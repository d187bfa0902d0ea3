/* Stand-in for the issue-tracker host's workflow engine API (no registry serves it): only the members that the project calls. */
package com.opensymphony.workflow;

/** Who runs a workflow action: the host puts it in the transient variables under "context". */
public interface WorkflowContext {
    /** The key of the user who runs the action. */
    String getCaller();
}
