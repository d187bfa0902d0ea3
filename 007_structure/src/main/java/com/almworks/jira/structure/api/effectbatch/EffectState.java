package com.almworks.jira.structure.api.effectbatch;

/**
 * Whether a recorded batch of effects is in force (applied, or redone) or undone.
 */
public enum EffectState {
  /**
   * A redone batch returns to APPLIED; there is no separate redone state.
   */
  APPLIED,
  UNDONE
}
