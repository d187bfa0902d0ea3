package com.almworks.jira.structure.api.effectbatch;

import com.almworks.jira.structure.api.generator.ActionEffect;

import org.jetbrains.annotations.Nullable;

/**
 * An effect of a generator's action together with its inverse (null if it cannot be undone).
 */
public class EffectPair {
  /**
   * The row of the generator that produced the effect (0 if none).
   */
  public final long generatorRowId;
  /**
   * True if the effect changes data outside the forest (items), not only the forest itself.
   */
  public final boolean external;
  @Nullable
  public final ActionEffect effect;
  @Nullable
  public final ActionEffect inverse;

  /**
   * An inverse of null marks the effect as one that cannot be undone. A generatorRowId of 0 means
   * no generator.
   */
  public EffectPair(long generatorRowId, boolean external, @Nullable ActionEffect effect, @Nullable ActionEffect inverse) {
    this.generatorRowId = generatorRowId;
    this.external = external;
    this.effect = effect;
    this.inverse = inverse;
  }

  @Override
  public String toString() {
    // For example "EffectPair{row 7, external, A / B}"; ", external" appears only for external
    // effects.
    return "EffectPair{row " + generatorRowId + (external ? ", external" : "") + ", " + effect + " / " + inverse + '}';
  }
}
