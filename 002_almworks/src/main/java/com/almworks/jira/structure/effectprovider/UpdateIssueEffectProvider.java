package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.jira.structure.api.effect.EffectResponse;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.IssueParameter;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class to update a certain issue
 */
public abstract class UpdateIssueEffectProvider implements EffectProvider {
  /**
   * Helper handed in by the subclass constructor; used for item resolution and for building effect
   * responses.
   */
  protected final EffectProviderHelper myProviderHelper;
  protected final List<EffectProviderParameter<?>> myParameters;
  protected final IssueParameter myIssueParameter;

  public UpdateIssueEffectProvider(@NotNull EffectProviderHelper providerHelper) {
    myProviderHelper = providerHelper;
    myParameters = new ArrayList<>();
    // The issue parameter is registered first, so it resolves before any parameter a subclass adds
    // in its own constructor.
    myIssueParameter = addParameter(new IssueParameter(providerHelper.getItemResolver(), "issue", false));
  }

  /**
   * Resolve an effect for an obtained and available issue
   * @return the effect to run; a {@code null} value means no effect is needed.
   */
  @NotNull
  protected abstract Response<Effect> resolve(@NotNull Issue issue, ResolvedParameters rp);

  /**
   * Provide the effect description to be shown in UI
   */
  @NotNull
  protected abstract I18nText describeEffect(@NotNull ResolvedParameters rp);

  /**
   * This method will be called if all the previous steps succeeded
   * @return the success description for the effect used in UI
   */
  @Nullable
  protected abstract I18nText describeSuccess(@NotNull ResolvedParameters rp);

  /**
   * Called to add provider parameters
   */
  public <T, P extends EffectProviderParameter<T>> P addParameter(P parameter) {
    myParameters.add(parameter);
    return parameter;
  }

  @NotNull
  @Override
  public EffectResponse resolve(@NotNull StoredEffect effect) {
    // Affected items are read before resolution so that error responses still report which items
    // the effect would touch.
    ResolvedParameters rp = new ResolvedParameters(effect);
    List<ItemIdentity> affectedItems = myIssueParameter.getAffectedItems(rp);
    // Every parameter is resolved even after a failure; only the first error is reported.
    I18nText firstError = rp.resolveAllAndGetFirstError(myParameters);
    // The description is built before the error check because every response, error or not,
    // carries it.
    I18nText description = describeEffect(rp);
    if (firstError != null)
      return EffectResponse.error(firstError, description, affectedItems);
    // With no resolution error, the issue parameter must have produced an issue, so null here is
    // treated as a broken invariant.
    Issue issue = Objects.requireNonNull(rp.get(myIssueParameter));

    Response<Effect> effectResponse = resolve(issue, rp);
    if (effectResponse.isError())
      return EffectResponse.error(effectResponse.getError(), description, affectedItems);

    Effect runnableEffect = effectResponse.getValue();
    // A null effect in a successful response means the issue needs no change, which is reported as
    // an empty response rather than an error.
    if (runnableEffect == null)
      return EffectResponse.empty(description, affectedItems);

    return EffectResponse.valid(runnableEffect, describeSuccess(rp), description, affectedItems);
  }
}
