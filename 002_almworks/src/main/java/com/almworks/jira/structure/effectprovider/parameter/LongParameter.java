/*
 * Reads a Long under its key. When constructed as required, a missing value becomes a no-param
 * error naming the key; otherwise a missing value resolves to null.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.util.Response;

public class LongParameter extends AbstractParameter<Long> {
  private final boolean myRequired;

  public LongParameter(String key, boolean required) {
    super(key);
    myRequired = required;
  }

  @Override
  public Response<Long> resolve(StoredEffect currentEffect) {
    Long value = getSingleParameterLong(currentEffect);
    return myRequired && value == null ? Response.error("s.ext.effect.error.no-param", myKey) : Response.value(value);
  }
}
