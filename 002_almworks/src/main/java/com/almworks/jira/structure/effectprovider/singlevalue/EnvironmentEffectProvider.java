/*
 * Edits an issue's environment text as a single-value effect. The "environment" parameter is a
 * plain TextParameter, so blank and null values are accepted. The current value comes from
 * Issue.getEnvironment and is compared with the helper's stringsEqual. The new text goes to
 * IssueInputParameters.setEnvironment, and the stored effect comes from
 * CoreEffects.setIssueEnvironment.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.TextParameter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnvironmentEffectProvider extends SingleValueEffectProvider<String> {
  /**
   * Assigned in a field initializer, which runs after super(...) returns and before the
   * constructor body. The one-argument TextParameter does not reject blank values.
   */
  private final EffectProviderParameter<String> myValueParameter = addParameter(new TextParameter("environment"));

  public EnvironmentEffectProvider(EffectProviderHelper providerHelper) {
    super(providerHelper, providerHelper.field("environment"));
  }


  @Override
  public EffectProviderParameter<String> getValueParameter() {
    return myValueParameter;
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable String value, @NotNull ResolvedParameters rp) {
    return CoreEffects.setIssueEnvironment(issue, value);
  }

  @Override
  protected String getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    return issue.getEnvironment();
  }

  @Override
  protected boolean isEqualToOldValue(String value, String oldValue, ResolvedParameters rp) {
    // Compared through the helper's stringsEqual rather than String.equals, so its rules decide
    // what counts as unchanged.
    return myProviderHelper.stringsEqual(value, oldValue);
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable String value,
    @NotNull ResolvedParameters rp)
  {
    // A null value is passed straight to the issue input.
    iip.setEnvironment(value);
  }
}
