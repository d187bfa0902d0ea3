/*
 * Resolves a stored effect's long-valued parameter, read under this parameter's key, into a Sprint
 * looked up through the GreenHopper integration's sprint services, and describes an existing
 * sprint by its name.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Response;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.Sprint;

import org.jetbrains.annotations.NotNull;

public class SprintParameter extends AbstractParameter<Sprint> {
  private final GreenHopperIntegration myGreenHopperIntegration;

  public SprintParameter(GreenHopperIntegration greenHopperIntegration, String key) {
    super(key);
    myGreenHopperIntegration = greenHopperIntegration;
  }

  @Override
  public Response<Sprint> resolve(StoredEffect effect) {
    Long sprintId = StructureUtil.getSingleParameterLong(effect.getParameters(), myKey);
    // A missing sprint id is not an error: the parameter resolves to a null sprint.
    if (sprintId == null)
      return Response.value(null);
    Sprint sprint = myGreenHopperIntegration.getSprintServicesWrapper().getSprint(sprintId);
    // An id with no matching sprint gives a localized error that carries the id.
    if (sprint == null)
      return Response.error("s.ext.effect.error.sprint.notfound", sprintId);
    return Response.value(sprint);
  }

  @Override
  public String describeExistingValue(@NotNull Sprint value) {
    return value.getName();
  }
}
