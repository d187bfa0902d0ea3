package com.almworks.jira.structure.api.view;

import org.jetbrains.annotations.NotNull;

/**
 * A view offered in the views menu of a page, and whether it is the preferred (default) one there.
 */
public final class StructureViewMenuItem {
  @NotNull
  private final StructureView myView;
  private final boolean myPreferred;

  public StructureViewMenuItem(@NotNull StructureView view, boolean preferred) {
    myView = view;
    myPreferred = preferred;
  }

  @NotNull
  public StructureView getView() {
    return myView;
  }

  public boolean isPreferred() {
    return myPreferred;
  }

  @Override
  public String toString() {
    // The view's id, with a star after it when the view is the preferred one on its page.
    return myView.getId() + (myPreferred ? "*" : "");
  }
}
