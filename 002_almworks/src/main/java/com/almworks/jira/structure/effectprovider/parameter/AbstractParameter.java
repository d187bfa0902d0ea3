/*
 * Base class for effect parameters: subclasses supply resolve, and this class holds the key and
 * reads the single raw value stored under it in a StoredEffect. describe falls back to that raw
 * stored string when the resolved value is null, so an unresolved value still yields some text.
 * getSingleParameterObject turns a string id into an object through a lookup function supplied by
 * the caller.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.util.Response;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractParameter<T> implements EffectProviderParameter<T> {
  protected final String myKey;

  protected AbstractParameter(String key) {
    myKey = key;
  }

  @Override
  public String describe(T value, StoredEffect effect, ResolvedParameters resolvedParameters) {
    return value == null ? getSingleParameter(effect) : describeExistingValue(value);
  }

  @Override
  public String getKey() {
    return myKey;
  }

  public String describeExistingValue(@NotNull T value) {
    return value.toString();
  }

  protected String getSingleParameter(StoredEffect effect) {
    return StructureUtil.getSingleParameter(effect.getParameters(), myKey);
  }

  protected Long getSingleParameterLong(StoredEffect effect) {
    return StructureUtil.getSingleParameterLong(effect.getParameters(), myKey);
  }

  protected <V> Response<V> getSingleParameterObject(
    StoredEffect storedEffect,
    String errorKey,
    Function<String, V> objectResolver
  ) {
    String objectId = getSingleParameter(storedEffect);
    // An absent id is not an error here; the caller gets a value of null.
    if (objectId == null) {
      return Response.value(null);
    }

    V issueConstant = objectResolver.apply(objectId);
    // The lookup found nothing for this id, so the error carries the id that failed.
    if (issueConstant == null) {
      return Response.error(errorKey, objectId);
    }
    return Response.value(issueConstant);
  }
}
