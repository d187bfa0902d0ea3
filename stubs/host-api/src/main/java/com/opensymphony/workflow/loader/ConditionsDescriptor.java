/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.opensymphony.workflow.loader;

import java.util.ArrayList;
import java.util.List;

/** Conditions joined by AND or OR; each is a ConditionDescriptor or a nested ConditionsDescriptor. */
public class ConditionsDescriptor extends AbstractDescriptor {
    private final List<AbstractDescriptor> myConditions = new ArrayList<>();
    private String myType;

    public List getConditions() { return myConditions; }
    public String getType() { return myType; }
    public void setType(String type) { myType = type; }
}
