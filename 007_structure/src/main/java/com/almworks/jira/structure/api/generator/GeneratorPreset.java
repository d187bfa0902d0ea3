package com.almworks.jira.structure.api.generator;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ready-made configuration of a generator offered to the user: a label, an optional
 * description and the parameters.
 */
public final class GeneratorPreset {
  private final String myLabel;
  private final String myDescription;
  private final Map<String, Object> myParameters;

  public GeneratorPreset(@NotNull String label, @Nullable Map<String, ?> parameters) {
    // A preset with no description.
    this(label, null, parameters);
  }

  public GeneratorPreset(@NotNull String label, @Nullable String description, @Nullable Map<String, ?> parameters) {
    myLabel = label;
    myDescription = description;
    // Copied into an insertion-ordered, unmodifiable map, so later changes to the caller's map do
    // not reach the preset; null gives an empty map.
    myParameters = parameters == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
  }

  @NotNull
  public String getLabel() {
    return myLabel;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  @NotNull
  public Map<String, Object> getParameters() {
    return myParameters;
  }

  @Override
  public String toString() {
    // The description is left out of the string.
    return "GeneratorPreset{" + myLabel + ", " + myParameters + '}';
  }
}
