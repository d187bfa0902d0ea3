/*
 * Wraps a caller-supplied description as an AppliedEffect that always reports itself external and
 * reversible, with a generator row id of 0.
 */
package com.almworks.structure.gantt.services.effect;

import com.almworks.jira.structure.api.forest.action.AppliedEffect;

public class GanttAppliedEffect implements AppliedEffect {
  private final String myDescription;

  public GanttAppliedEffect(String description) {
    myDescription = description;
  }

  @Override
  public long getGeneratorRowId() {
    return 0;
  }

  @Override
  public boolean isExternal() {
    return true;
  }

  @Override
  public String getDescription() {
    return myDescription;
  }

  @Override
  public boolean isReversible() {
    return true;
  }
}
