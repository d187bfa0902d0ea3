/*
 * Holds an immutable description of a configured effector instance: an id, the module key of its
 * effector, an optional owning structure and its parameters. Jackson builds it through the
 * annotated constructor. Equality covers all four values, and the parameter map is compared by
 * content.
 */
package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.util.JsonMapUtil;

import java.util.Map;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EffectorInstanceImpl implements EffectorInstance {
  private final long myId;
  @NotNull private final String myModuleKey;
  private final Long myOwningStructure;
  @NotNull private final Map<String,Object> myParameters;

  @JsonCreator
  public EffectorInstanceImpl(
    @JsonProperty("id") long id,
    @JsonProperty("moduleKey") @NotNull String moduleKey,
    @JsonProperty("owningStructure") @Nullable Long owningStructure,
    @JsonProperty("parameters") @Nullable Map<String, Object> parameters)
  {
    myId = id;
    myModuleKey = moduleKey;
    myOwningStructure = owningStructure;
    // The parameters go through JsonMapUtil.copyParameters with the flags shown, and its result,
    // not the caller's map, is what getParameters, equals and hashCode see.
    myParameters = JsonMapUtil.copyParameters(parameters, false, true, false);
  }

  @Override
  public long getId() {
    return myId;
  }

  @NotNull
  @Override
  public String getModuleKey() {
    return myModuleKey;
  }

  @Override
  public Long getOwningStructure() {
    return myOwningStructure;
  }

  @NotNull
  @Override
  public Map<String, Object> getParameters() {
    return myParameters;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    EffectorInstanceImpl that = (EffectorInstanceImpl) o;
    // The owning structure goes through Objects.equals because it may be null, while the module
    // key and parameters are compared directly.
    return myId == that.myId &&
      myModuleKey.equals(that.myModuleKey) &&
      Objects.equals(myOwningStructure, that.myOwningStructure) &&
      myParameters.equals(that.myParameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myId, myModuleKey, myOwningStructure, myParameters);
  }
}
