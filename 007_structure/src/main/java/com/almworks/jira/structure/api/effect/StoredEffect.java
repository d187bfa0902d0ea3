package com.almworks.jira.structure.api.effect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A change to be made, in a form that can be stored (as JSON): the module key of the
 * {@link EffectProvider} that knows how to make it, and its parameters. Immutable; use
 * {@link Builder} to make one.
 */
public final class StoredEffect {
  /**
   * Never null and never empty; equals compares it directly.
   */
  private final String myModuleKey;
  private final Map<String, Object> myParameters;

  @JsonCreator
  public StoredEffect(@JsonProperty("moduleKey") @NotNull String moduleKey,
    @JsonProperty("parameters") @Nullable Map<String, Object> parameters)
  {
    myModuleKey = moduleKey;
    // Null and empty parameters both become the same empty map, so they compare equal. Otherwise
    // the map is copied, keeping entry order, and wrapped read-only, so later changes to the
    // caller's map do not show.
    myParameters = parameters == null || parameters.isEmpty() ? Collections.emptyMap()
      : Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
  }

  @NotNull
  public static Builder builder(@NotNull String moduleKey) {
    return new Builder(moduleKey);
  }

  @NotNull
  @JsonProperty("moduleKey")
  public String getModuleKey() {
    return myModuleKey;
  }

  @NotNull
  @JsonProperty("parameters")
  public Map<String, Object> getParameters() {
    return myParameters;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof StoredEffect)) return false;
    StoredEffect that = (StoredEffect) o;
    // LinkedHashMap equality ignores entry order, so the same parameters put in a different order
    // still give equal effects.
    return myModuleKey.equals(that.myModuleKey) && myParameters.equals(that.myParameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myModuleKey, myParameters);
  }

  @Override
  public String toString() {
    return "StoredEffect{" + myModuleKey + ", " + myParameters + '}';
  }

  public static class Builder {
    private final String myModuleKey;
    private final Map<String, Object> myParameters = new LinkedHashMap<>();

    public Builder(@NotNull String moduleKey) {
      myModuleKey = moduleKey;
    }

    /**
     * Starts from a copy of the effect, to add or replace parameters.
     */
    public Builder(@NotNull StoredEffect effect) {
      myModuleKey = effect.getModuleKey();
      // The effect's map is read-only, so the builder copies it into its own map before changing
      // anything.
      myParameters.putAll(effect.getParameters());
    }

    /**
     * Sets a parameter; a null value removes it.
     */
    @NotNull
    public Builder setParameter(@NotNull String name, @Nullable Object value) {
      if (value == null) myParameters.remove(name);
      else myParameters.put(name, value);
      return this;
    }

    @NotNull
    public StoredEffect build() {
      // The constructor copies the map, so later setParameter calls do not change effects already
      // built.
      return new StoredEffect(myModuleKey, myParameters);
    }
  }
}
