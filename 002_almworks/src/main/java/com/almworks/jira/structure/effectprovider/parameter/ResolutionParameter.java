/*
 * Resolves a stored resolution id to a Jira Resolution via ConstantsManager.getResolution, through
 * the base getSingleParameterObject. An absent id gives null, and an unknown id gives the
 * no-resolution error carrying the id. The description is the resolution's name.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.resolution.Resolution;

import org.jetbrains.annotations.NotNull;

public class ResolutionParameter extends AbstractParameter<Resolution> {
  private final ConstantsManager myConstantsManager;

  public ResolutionParameter(ConstantsManager constantsManager, String key) {
    super(key);
    myConstantsManager = constantsManager;
  }

  @Override
  public Response<Resolution> resolve(StoredEffect currentEffect) {
    return getSingleParameterObject(
      currentEffect,
      "s.ext.effect.error.no-resolution",
      myConstantsManager::getResolution
    );
  }

  @Override
  public String describeExistingValue(@NotNull Resolution value) {
    return value.getName();
  }
}
