package com.almworks.jira.structure.api.effector;

import com.almworks.jira.structure.api.effect.StoredEffect;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the effects an effector function produces.
 */
public interface EffectCollector {
  /**
   * Takes each effect the function produces, in stored form, to be applied later.
   */
  void addEffect(@NotNull StoredEffect effect);
}
