/*
 * Resolves a stored priority id to a Jira Priority via ConstantsManager.getPriorityObject, using
 * the shared base lookup. No id gives null, and an unknown id gives the no-priority error carrying
 * the id. The description is the priority name.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.priority.Priority;

import org.jetbrains.annotations.NotNull;

public class PriorityParameter extends AbstractParameter<Priority> {
  private final ConstantsManager myConstantsManager;

  public PriorityParameter(ConstantsManager constantsManager, String key) {
    super(key);
    myConstantsManager = constantsManager;
  }

  @Override
  public Response<Priority> resolve(StoredEffect currentEffect) {
    return getSingleParameterObject(
      currentEffect,
      "s.ext.effect.error.no-priority",
      myConstantsManager::getPriorityObject
    );
  }

  @Override
  public String describeExistingValue(@NotNull Priority value) {
    return value.getName();
  }
}
