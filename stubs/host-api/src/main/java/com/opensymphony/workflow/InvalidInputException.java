/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.opensymphony.workflow;

/** Input that a workflow validator rejects. */
public class InvalidInputException extends WorkflowException {
    public InvalidInputException(String message) {
        super(message);
    }
}
