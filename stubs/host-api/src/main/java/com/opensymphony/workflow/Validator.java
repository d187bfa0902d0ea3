/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.opensymphony.workflow;

import com.opensymphony.module.propertyset.PropertySet;
import java.util.Map;

/** Checks the input of a workflow transition. */
public interface Validator {
    void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException, WorkflowException;
}
