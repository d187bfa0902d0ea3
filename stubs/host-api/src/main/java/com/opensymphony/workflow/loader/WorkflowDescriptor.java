/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.opensymphony.workflow.loader;

import java.util.ArrayList;
import java.util.List;

/** A workflow's definition: its steps and actions. */
public class WorkflowDescriptor extends AbstractDescriptor {
    private final List<StepDescriptor> mySteps = new ArrayList<>();
    private final List<ActionDescriptor> myInitialActions = new ArrayList<>();
    private final List<ActionDescriptor> myGlobalActions = new ArrayList<>();

    public List<StepDescriptor> getSteps() { return mySteps; }
    public List<ActionDescriptor> getGlobalActions() { return myGlobalActions; }

    /** The action of the id among the initial, global and step actions, or null. */
    public ActionDescriptor getAction(int id) {
        for (ActionDescriptor a : myInitialActions) if (a.getId() == id) return a;
        for (ActionDescriptor a : myGlobalActions) if (a.getId() == id) return a;
        for (StepDescriptor s : mySteps) {
            for (ActionDescriptor a : s.getActions()) if (a.getId() == id) return a;
        }
        return null;
    }

    public StepDescriptor getStep(int id) {
        for (StepDescriptor s : mySteps) if (s.getId() == id) return s;
        return null;
    }
}
