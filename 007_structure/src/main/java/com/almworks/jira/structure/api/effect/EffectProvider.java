package com.almworks.jira.structure.api.effect;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Plugin module that turns {@link StoredEffect}s with its module key into {@link Effect}s, after
 * checking that they can be made.
 */
public interface EffectProvider {
  /**
   * Receives only effects whose module key names this provider. The answer can be an error or an
   * empty response instead of an effect.
   */
  @NotNull
  EffectResponse resolve(@NotNull StoredEffect effect);

  /**
   * Merges or drops effects of this provider in a batch, keeping their order; by default the
   * list is returned as it is.
   */
  @NotNull
  default List<StoredEffect> optimize(@NotNull List<StoredEffect> effects) {
    // The default keeps every effect, and an override must keep the order of those it returns.
    return effects;
  }
}
