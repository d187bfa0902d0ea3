package com.almworks.jira.structure.api.generator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The effect of a user action handled by a generator; when applied, it reports to the context
 * whether it blocks, yields or what it runs.
 */
public interface ActionEffect {
  void apply(@NotNull StructureGenerator.EffectContext context);

  /** A text for the user that says what the effect does; null if the effect does not describe itself. */
  @Nullable
  default String getExplanation() {
    return null;
  }
}
