/*
 * Resolves a sprint id stored as a long to a Sprint through the sprint services of the
 * GreenHopperIntegration. An absent id resolves to null. An id for which the service returns no
 * sprint gives a not-found error carrying the id. The description is the sprint name.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.structure.commons.agile.Sprint;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Response;
import com.almworks.structure.commons.agile.GreenHopperIntegration;

import org.jetbrains.annotations.NotNull;

public class SprintParameter extends AbstractParameter<Sprint> {
  private final GreenHopperIntegration myGreenHopperIntegration;

  public SprintParameter(GreenHopperIntegration greenHopperIntegration, String key) {
    super(key);

    myGreenHopperIntegration = greenHopperIntegration;
  }

  @Override
  public Response<Sprint> resolve(StoredEffect currentEffect) {
    Long sprintId = StructureUtil.getSingleParameterLong(currentEffect.getParameters(), myKey);
    if (sprintId == null) {
      return Response.value(null);
    }
    // The services wrapper is fetched again on each resolve rather than kept in a field.
    Sprint sprint = myGreenHopperIntegration.getSprintServicesWrapper().getSprint(sprintId);
    if (sprint == null) {
      return Response.error("s.ext.effect.error.sprint.notfound", sprintId);
    }
    return Response.value(sprint);
  }

  @Override
  public String describeExistingValue(@NotNull Sprint value) {
    return value.getName();
  }
}
