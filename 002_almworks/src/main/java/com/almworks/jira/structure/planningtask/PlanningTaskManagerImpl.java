package com.almworks.jira.structure.planningtask;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.planningtask.PlanningTask;
import com.almworks.jira.structure.api.planningtask.PlanningTaskManager;
import com.almworks.jira.structure.api.planningtask.PlanningTaskUpdateBuilder;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Planning tasks are served through generic item field accessors keyed by planning task item
 * identities, as memos are.
 */
public class PlanningTaskManagerImpl implements PlanningTaskManager {
  private final GenericItemFieldAccessorManager myFieldAccessorManager;

  public PlanningTaskManagerImpl(GenericItemFieldAccessorManager fieldAccessorManager) {
    myFieldAccessorManager = fieldAccessorManager;
  }

  @Nullable
  @Override
  public PlanningTask getPlanningTask(long id) {
    // May be null, as the annotation allows. The id is wrapped in a planning task identity so that
    // the generic accessors can serve it.
    return myFieldAccessorManager.getFieldAccessor(CoreIdentities.planningTask(id));
  }

  @NotNull
  @Override
  public PlanningTaskUpdateBuilder getUpdateBuilder(long id) {
    // Uses the same identity as getPlanningTask, so reads and updates for one id address one item.
    return myFieldAccessorManager.getFieldUpdateBuilder(CoreIdentities.planningTask(id));
  }
}
