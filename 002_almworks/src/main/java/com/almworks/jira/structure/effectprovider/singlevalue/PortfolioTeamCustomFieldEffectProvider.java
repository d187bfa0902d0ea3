/*
 * Lets an effect set a team custom field backed by the portfolio integration. A team parameter
 * resolves a Team, and subtasks are refused before the base resolution runs. A change is written
 * into issue input as the team id, or recorded as a stored effect holding issue, field and team
 * ids. Reading the current value converts the raw custom field value into a Team.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.TeamParameter;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.almworks.jira.structure.util.Response;
import com.almworks.structure.commons.portfolio.PortfolioIntegration;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PortfolioTeamCustomFieldEffectProvider extends SingleValueEffectProvider<PortfolioIntegration.Team> {
  private final EffectProviderParameter<PortfolioIntegration.Team> myValueParameter;

  public PortfolioTeamCustomFieldEffectProvider(EffectProviderHelper providerHelper,
    PortfolioIntegration portfolioIntegration)
  {
    // The descriptor is built from the general CustomFieldType class, not from a specific field
    // type class as in the number provider.
    super(providerHelper, providerHelper.customField(CustomFieldType.class));
    myValueParameter = addParameter(new TeamParameter(portfolioIntegration));
  }

  @NotNull
  public static StoredEffect setTeamCustomField(@NotNull Issue issue, @NotNull CustomField customField, @Nullable PortfolioIntegration.Team value) {
    return StoredEffect.builder("com.almworks.jira.structure:portfolio-team-custom-field-effect-provider")
      .setParameter("issue", issue.getId())
      .setParameter("customField", customField.getId())
      .setParameter("value", value != null ? value.getId() : null)
      .build();
  }

  @Override
  protected EffectProviderParameter<PortfolioIntegration.Team> getValueParameter() {
    return myValueParameter;
  }

  @Override
  protected Response<Effect> resolve(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    // Subtasks get an error before any parameter or field handling, so the base resolve is reached
    // only for issues that are not subtasks.
    if (issue.isSubTask()) {
      return Response.error("s.ext.effect.error.subtask.team-disabled");
    }
    return super.resolve(issue, rp);
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable PortfolioIntegration.Team value, @NotNull ResolvedParameters rp) {
    // Writes the team id as text in a one-element string array under the field id; a null team
    // passes a null id.
    iip.addCustomFieldValue(myFieldTypeDescriptor.getFieldId(rp), new String[]{ La.stringValue().apply(value == null ? null : value.getId()) });
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable PortfolioIntegration.Team value, @NotNull ResolvedParameters rp) {
    // Reuses the static builder above, so effects from this hook and from direct callers share the
    // same parameter layout.
    return setTeamCustomField(issue, myFieldTypeDescriptor.resolveCustomField(rp), value);
  }

  @Override
  protected PortfolioIntegration.Team getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(rp);
    Object value = CustomFieldAccessors.valueAccessor(customField, customField.getCustomFieldType()).la(issue);
    // A null raw value stays null and is never passed to fromPortfolioTeam.
    return value == null ? null : PortfolioIntegration.Team.fromPortfolioTeam(value);
  }
}
