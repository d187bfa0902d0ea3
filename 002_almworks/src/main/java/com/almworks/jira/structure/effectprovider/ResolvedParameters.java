package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.util.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The parameters of one stored effect, each resolved at most once: a parameter that fails to
 * resolve reads as null, and its error is kept for {@link #resolveAllAndGetFirstError}.
 */
public class ResolvedParameters {
  @NotNull private final StoredEffect myStoredEffect;
  /**
   * Keyed by the parameter object, and error responses are stored too, so a parameter that fails
   * is still resolved only once. The map is not synchronized: share an instance between threads
   * only with outside locking.
   */
  private final Map<Object, Response<?>> myResponses = new HashMap<>();

  public ResolvedParameters(@NotNull StoredEffect storedEffect) {
    myStoredEffect = storedEffect;
  }

  @NotNull
  public StoredEffect getStoredEffect() {
    return myStoredEffect;
  }

  @SuppressWarnings("unchecked")
  @NotNull
  public <T> Response<T> resolve(@NotNull com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter<T> parameter) {
    // The unchecked cast holds because each key maps only to the response of that same parameter's
    // own resolve.
    return (Response<T>) myResponses.computeIfAbsent(parameter, p -> parameter.resolve(myStoredEffect));
  }

  /**
   * Same as above for the parameter type of this package; both kinds share one cache.
   */
  @SuppressWarnings("unchecked")
  @NotNull
  public <T> Response<T> resolve(@NotNull EffectProviderParameter<T> parameter) {
    return (Response<T>) myResponses.computeIfAbsent(parameter, p -> parameter.resolve(myStoredEffect));
  }

  @Nullable
  public <T> T get(@NotNull com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter<T> parameter) {
    return valueOf(resolve(parameter));
  }

  @Nullable
  public <T> T get(@NotNull EffectProviderParameter<T> parameter) {
    return valueOf(resolve(parameter));
  }

  /**
   * The parameter's text for display; a value that did not resolve is described as null.
   */
  public <T> String describe(@NotNull com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter<T> parameter) {
    // Passing this lets the parameter read other parameters through the same cache.
    return parameter.describe(get(parameter), myStoredEffect, this);
  }

  public <T> String describe(@NotNull EffectProviderParameter<T> parameter) {
    return parameter.describe(get(parameter), myStoredEffect, this);
  }

  /**
   * Resolves every parameter in order and gives the error of the first that fails, or null.
   */
  @Nullable
  public I18nText resolveAllAndGetFirstError(@NotNull List<? extends com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter<?>> parameters) {
    I18nText firstError = null;
    for (com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter<?> parameter : parameters) {
      Response<?> response = resolve(parameter);
      // The loop goes on after an error, so every parameter is resolved and cached; an empty list
      // gives null.
      if (firstError == null && response.isError()) {
        firstError = response.getError();
      }
    }
    return firstError;
  }

  private static <T> T valueOf(Response<T> response) {
    // An error reads as null, so a null from get does not tell an error from a value that is null.
    return response.isError() ? null : response.getValue();
  }
}
