/*
 * Bundles an effect pair, an immediate action and an optional explanation, and stores any failure
 * of the action instead of throwing it.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.effectbatch.EffectPair;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.RunnableE;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class Effects {
  @NotNull
  final EffectPair pair;
  @NotNull
  final RunnableE<? extends StructureException> immediate;
  @Nullable
  final String explanation;
  /**
   * Stays null unless runImmediate catches a failure; a later successful run does not clear it.
   */
  @Nullable
  StructureException exception;

  public Effects(@NotNull EffectPair pair, @NotNull RunnableE<? extends StructureException> immediate, @Nullable String explanation) {
    this.pair = pair;
    this.immediate = immediate;
    this.explanation = explanation;
  }

  /**
   * A StructureException is stored as thrown. Any other Exception or LinkageError is wrapped as
   * FOREST_SOURCE_ACTION_FAILED, carrying the cause's localized message.
   */
  public void runImmediate() {
    try {
      immediate.run();
    } catch (StructureException e) {
      exception = e;
    } catch (Exception | LinkageError e) {
      exception = StructureErrors.FOREST_SOURCE_ACTION_FAILED.causedBy(e).withMessage(e.getLocalizedMessage());
    }
  }
}
