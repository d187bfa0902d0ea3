/*
 * Read-only wrapper that exposes only a StructureView's id, name, description and owner to page
 * templates, with each getter delegating to the wrapped view.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.view.StructureView;
import com.atlassian.jira.user.ApplicationUser;

public class StructureViewInfo {
  private final StructureView myView;

  public StructureViewInfo(StructureView view) {
    myView = view;
  }

  public long getId() {
    return myView.getId();
  }

  public String getName() {
    return myView.getName();
  }

  public String getDescription() {
    return myView.getDescription();
  }

  public ApplicationUser getOwner() {
    return myView.getOwner();
  }
}
