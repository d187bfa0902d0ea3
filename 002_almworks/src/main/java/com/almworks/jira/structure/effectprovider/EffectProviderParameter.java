/*
 * Defines one typed parameter of an effect. resolve reads its value from a stored effect, and
 * describe renders that value, with access to the other resolved parameters.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.util.Response;

public interface EffectProviderParameter<T> {
  Response<T> resolve(StoredEffect effect);

  String describe(T value, StoredEffect effect, ResolvedParameters resolvedParameters);
}
