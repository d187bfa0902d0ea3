/* Stand-in for the workflow engine the issue-tracker host bundles (no registry serves it): only the members that the project calls. */
package com.opensymphony.workflow.loader;

/** A workflow transition: its numeric id and display name. */
public class ActionDescriptor {
  /**
   * Unlike OSWorkflow's ActionDescriptor, this one does not extend AbstractDescriptor.
   */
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

    private ResultDescriptor myUnconditionalResult;
    private RestrictionDescriptor myRestriction;
    private final java.util.List<ValidatorDescriptor> myValidators = new java.util.ArrayList<>();

    public ResultDescriptor getUnconditionalResult() {
    return myUnconditionalResult;
    }

    public void setUnconditionalResult(ResultDescriptor result) {
    myUnconditionalResult = result;
    }


    public RestrictionDescriptor getRestriction() {
    return myRestriction;
    }

    public void setRestriction(RestrictionDescriptor restriction) {
    myRestriction = restriction;
    }

    public java.util.List getValidators() {
    return myValidators;
    }

    private String myView;

    /** The screen the action shows ("fieldscreen"), or null when it shows none. */
    public String getView() {
    return myView;
    }

    public void setView(String view) {
    myView = view;
    }
}
