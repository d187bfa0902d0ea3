/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.opensymphony.workflow.loader;

/** A part of a workflow's definition. */
public abstract class AbstractDescriptor {
    private int myId;
    private AbstractDescriptor myParent;

    public int getId() { return myId; }
    public void setId(int id) { myId = id; }
    public AbstractDescriptor getParent() { return myParent; }
    public void setParent(AbstractDescriptor parent) { myParent = parent; }
}
