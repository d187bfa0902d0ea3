/*
 * Describes one state for the status roll-up settings: a status id, and either permission for all
 * transitions or a list of allowed ones. StatusRollupSyncParams creates these from its backing map
 * and turns them back into maps.
 */
package com.almworks.jira.structure.extension.sync.statusup;

import java.util.List;

class StateParams {
  private String myStatusId;
  private boolean myAllTransitionsAllowed;
  private List<AllowedTransition> myAllowedTransitions;

  /**
   * Leaves the status id and the list null and the flag false until the setters run.
   */
  public StateParams() {
  }

  public StateParams(String statusId, boolean allTransitionsAllowed, List<AllowedTransition> allowedTransitions) {
    myStatusId = statusId;
    // When this flag is true, the reader in StatusRollupSyncParams stores an empty list and
    // ignores any stored transitions.
    myAllTransitionsAllowed = allTransitionsAllowed;
    myAllowedTransitions = allowedTransitions;
  }

  public String getStatusId() {
    return myStatusId;
  }

  public void setStatusId(String statusId) {
    myStatusId = statusId;
  }

  public boolean isAllTransitionsAllowed() {
    return myAllTransitionsAllowed;
  }

  public void setAllTransitionsAllowed(boolean allTransitionsAllowed) {
    myAllTransitionsAllowed = allTransitionsAllowed;
  }

  public List<AllowedTransition> getAllowedTransitions() {
    return myAllowedTransitions;
  }

  public void setAllowedTransitions(List<AllowedTransition> allowedTransitions) {
    myAllowedTransitions = allowedTransitions;
  }

  @Override
  public String toString() {
    return "StateParams{" +
      "myStatusId='" + myStatusId + '\'' +
      ", myAllTransitionsAllowed=" + myAllTransitionsAllowed +
      ", myAllowedTransitions=" + myAllowedTransitions +
      '}';
  }
}
