package com.almworks.jira.structure.api.effect;

import com.almworks.jira.structure.api.error.StructureException;

import org.jetbrains.annotations.Nullable;

/**
 * A resolved change, ready to be made.
 */
public interface Effect {
  /**
   * Makes the change.
   *
   * @return the effect that reverts it, or null if it cannot be reverted
   */
  @Nullable
  StoredEffect apply() throws StructureException;
}
