/*
 * Reads the value under its key as a Boolean and always wraps it as a value, so this parameter
 * never produces an error response; describe uses the base toString.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Response;

public class BooleanParameter extends AbstractParameter<Boolean> {
  public BooleanParameter(String key) {
    super(key);
  }

  @Override
  public Response<Boolean> resolve(StoredEffect currentEffect) {
    return Response.value(StructureUtil.getSingleParameterBoolean(currentEffect.getParameters(), myKey));
  }
}
