/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.opensymphony.workflow.loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A step of a workflow: the status it stands for (in its meta attributes) and the actions out of it. */
public class StepDescriptor extends AbstractDescriptor {
    private String myName;
    private final List<ActionDescriptor> myActions = new ArrayList<>();
    /**
     * No getter, unlike OSWorkflow's getMetaAttributes.
     */
    private final Map<String, Object> myMetaAttributes = new HashMap<>();

    public String getName() { return myName; }
    public void setName(String name) { myName = name; }
    public List<ActionDescriptor> getActions() { return myActions; }
}
