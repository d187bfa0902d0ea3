/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.opensymphony.workflow.loader;

/** The conditions that guard a workflow action. */
public class RestrictionDescriptor extends AbstractDescriptor {
    private ConditionsDescriptor myConditionsDescriptor;

    public ConditionsDescriptor getConditionsDescriptor() { return myConditionsDescriptor; }
    public void setConditionsDescriptor(ConditionsDescriptor conditions) { myConditionsDescriptor = conditions; }
}
