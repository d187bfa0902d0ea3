/*
 * Contract for a typed effect parameter: resolve turns the raw stored value into a Response,
 * describe renders the resolved value as text, and getKey names its parameter slot.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.util.Response;

public interface EffectProviderParameter<T> {
  Response<T> resolve(StoredEffect currentEffect);
  String describe(T resolveValue, StoredEffect currentEffect, ResolvedParameters resolvedParameters);
  String getKey();
}
