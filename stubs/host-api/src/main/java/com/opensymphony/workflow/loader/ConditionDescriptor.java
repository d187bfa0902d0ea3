/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.opensymphony.workflow.loader;

import java.util.HashMap;
import java.util.Map;

/** A condition of a workflow transition: its type and arguments. */
public class ConditionDescriptor extends AbstractDescriptor {
    private final Map myArgs = new HashMap();
    private String myType;

    public Map getArgs() { return myArgs; }
    public String getType() { return myType; }
    public void setType(String type) { myType = type; }
}
