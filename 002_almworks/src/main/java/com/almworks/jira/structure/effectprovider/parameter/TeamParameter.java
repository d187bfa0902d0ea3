/*
 * Resolves a team id to a PortfolioIntegration.Team. The constructor fixes the key to "value", so
 * callers cannot choose it. An absent id gives null, and an unknown id gives a no-team error
 * carrying the id. The description is the team title.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Response;
import com.almworks.structure.commons.portfolio.PortfolioIntegration;

import org.jetbrains.annotations.NotNull;

public class TeamParameter extends AbstractParameter<PortfolioIntegration.Team> {
  private final PortfolioIntegration myPortfolioIntegration;

  public TeamParameter(PortfolioIntegration portfolioIntegration) {
    super("value");
    myPortfolioIntegration = portfolioIntegration;
  }

  @Override
  public Response<PortfolioIntegration.Team> resolve(StoredEffect currentEffect) {
    Long teamId = StructureUtil.getSingleParameterLong(currentEffect.getParameters(), myKey);
    if (teamId == null) {
      return Response.value(null);
    }
    PortfolioIntegration.Team teamInfo = myPortfolioIntegration.getTeamById(teamId);
    if (teamInfo == null) {
      return Response.error("s.ext.effect.error.no-team", teamId);
    }
    return Response.value(teamInfo);
  }

  @Override
  public String describeExistingValue(@NotNull PortfolioIntegration.Team value) {
    return value.getTitle();
  }
}
