package com.almworks.jira.structure.api.generator;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stored generator: its module key, parameters and the structure that owns it (null for a
 * transient generator).
 */
public final class GeneratorSpec {
  private final String myModuleKey;
  private final Map<String, Object> myParameters;
  private final Long myOwningStructure;

  public GeneratorSpec(@NotNull String moduleKey, @Nullable Map<String, Object> parameters, @Nullable Long owningStructure) {
    myModuleKey = moduleKey;
    // Copied into an insertion-ordered, unmodifiable map, so the caller's map can change without
    // changing the spec; null gives an empty map.
    myParameters = parameters == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    myOwningStructure = owningStructure;
  }

  @NotNull
  public String getModuleKey() {
    return myModuleKey;
  }

  @NotNull
  public Map<String, Object> getParameters() {
    return myParameters;
  }

  @Nullable
  public Long getOwningStructure() {
    return myOwningStructure;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof GeneratorSpec)) return false;
    GeneratorSpec that = (GeneratorSpec) o;
    // Parameters compare by map equality, so key order does not matter, although the copy keeps
    // it.
    return myModuleKey.equals(that.myModuleKey) && myParameters.equals(that.myParameters)
      && Objects.equals(myOwningStructure, that.myOwningStructure);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares, so equal specs hash alike.
    return Objects.hash(myModuleKey, myParameters, myOwningStructure);
  }

  @Override
  public String toString() {
    return "GeneratorSpec{" + myModuleKey + ", " + myParameters + ", owner=" + myOwningStructure + '}';
  }
}
