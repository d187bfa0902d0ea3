/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.opensymphony.workflow.loader;

/** Where a workflow action leads: the step it ends in. */
public class ResultDescriptor extends AbstractDescriptor {
    private int myStep;
    private String myStatus;
    private String myOldStatus;

    public int getStep() { return myStep; }
    public void setStep(int step) { myStep = step; }
    public String getStatus() { return myStatus; }
    public void setStatus(String status) { myStatus = status; }
    public String getOldStatus() { return myOldStatus; }
    public void setOldStatus(String oldStatus) { myOldStatus = oldStatus; }
}
