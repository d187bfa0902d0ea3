/* Stand-in for the workflow engine the issue-tracker host bundles (no registry serves it): only the members that the project calls. */
package com.opensymphony.workflow.loader;

/** A workflow transition: its numeric id and display name. */
public class ActionDescriptor {
  private final int myId;
  private final String myName;

  public ActionDescriptor(int id, String name) {
    myId = id;
    myName = name;
  }

  public int getId() {
    return myId;
  }

  public String getName() {
    return myName;
  }
}
