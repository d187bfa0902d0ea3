package com.almworks.jira.structure.api.generator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The effect of a user action handled by a generator; when applied, it reports to the context
 * whether it blocks, yields or what it runs.
 */
public interface ActionEffect {
  /**
   * Reports through the context; the change itself is the runnable given to context.effect().
   */
  void apply(@NotNull StructureGenerator.EffectContext context);

  /**
   * What the effect does, in words for the user; null when the effect gives none.
   */
  @Nullable
  default String getExplanation() {
    return null;
  }
}
