package com.almworks.jira.structure.api.generator;

import org.jetbrains.annotations.NotNull;

/**
 * The effect of a user action handled by a generator; when applied, it reports to the context
 * whether it blocks, yields or what it runs.
 */
public interface ActionEffect {
  void apply(@NotNull StructureGenerator.EffectContext context);
}
