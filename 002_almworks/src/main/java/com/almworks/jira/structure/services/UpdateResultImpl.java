/*
 * Result objects for a forest update, in three shapes. Success carries row id replacements,
 * applied effect batches, effect problems and generator actions. Errors carries a throwable,
 * message and row id. Interaction carries the parameters still needed. Static factories build each
 * shape, and getRowIdReplacements reads the replacements from any result without the caller
 * checking its type first.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongLongMap;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.v2.AppliedEffectBatch;
import com.almworks.jira.structure.api2g.v2.EffectProblem;
import com.almworks.jira.structure.api2g.v2.InteractionParameter;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;
import com.almworks.jira.structure.services.generator.GeneratorAction;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpdateResultImpl implements UpdatableForestSource.UpdateResult {
  /**
   * Keeps the lists it is given as they are, with no copy, so later changes by the caller show
   * through the getters.
   */
  public static class Success extends UpdateResultImpl implements UpdatableForestSource.UpdateResult.Success {
    @Nullable
    private final LongLongMap myRowIdReplacements;

    @NotNull
    private final List<AppliedEffectBatch> myAppliedEffects;
    @NotNull
    private final List<EffectProblem> myEffectProblems;
    @NotNull
    private final List<GeneratorAction> myGeneratorActions;

    public Success(@Nullable LongLongMap rowIdReplacements, @NotNull List<AppliedEffectBatch> appliedEffects, @NotNull List<EffectProblem> effectProblems, @NotNull List<GeneratorAction> generatorActions) {
      myRowIdReplacements = rowIdReplacements;
      myAppliedEffects = appliedEffects;
      myEffectProblems = effectProblems;
      myGeneratorActions = generatorActions;
    }

    @Nullable
    public LongLongMap getRowIdReplacements() {
      return myRowIdReplacements;
    }

    @Override
    @NotNull
    public List<AppliedEffectBatch> getAppliedEffects() {
      return myAppliedEffects;
    }

    @Override
    @NotNull
    public List<EffectProblem> getEffectProblems() {
      return myEffectProblems;
    }

    @NotNull
    public List<GeneratorAction> getGeneratorActions() {
      return myGeneratorActions;
    }
  }

  public static class Errors extends UpdateResultImpl implements UpdatableForestSource.UpdateResult.Errors {
    private final Throwable myThrowable;
    private final String myMessage;
    private final long myRowId;

    public Errors(Throwable throwable, String message, long rowId) {
      myThrowable = throwable;
      myMessage = message;
      myRowId = rowId;
    }

    @Override
    public Throwable getThrowable() {
      return myThrowable;
    }

    @Override
    public String getMessage() {
      return myMessage;
    }

    @Override
    public long getRowId() {
      return myRowId;
    }
    
    @Override
    public String toString() {
      // Example: message "Cannot move", row 12 and no throwable give "Cannot move (12)"; with a
      // throwable, its toString follows after a space.
      return myMessage + " (" + myRowId + (myThrowable == null ? ")" : ") " + myThrowable);
    }
  }

  public static class Interaction extends UpdateResultImpl implements UpdatableForestSource.UpdateResult.Interaction {
    private final List<InteractionParameter> myParameters;

    public Interaction(List<InteractionParameter> parameters) {
      // ImmutableList.copyOf takes a copy, so later changes to the caller's list are not seen, and
      // it throws NullPointerException if any element is null.
      myParameters = ImmutableList.copyOf(parameters);
    }

    @Override
    public List<InteractionParameter> getParameters() {
      return myParameters;
    }

    @Override
    public String toString() {
      return myParameters.toString();
    }
  }

  public static UpdateResultImpl.Success success() {
    // A plain success with no replacements and three empty immutable lists.
    return new Success(null, Collections.<AppliedEffectBatch>emptyList(),
      Collections.<EffectProblem>emptyList(), Collections.<GeneratorAction>emptyList());
  }

  public static UpdateResultImpl.Success success(@Nullable LongLongMap rowIdReplacements) {
    return success(rowIdReplacements, Collections.<AppliedEffectBatch>emptyList(),
      Collections.<EffectProblem>emptyList(), Collections.<GeneratorAction>emptyList());
  }

  public static Success success(@Nullable LongLongMap rowIdReplacements,
    @NotNull List<AppliedEffectBatch> appliedEffects,
    @NotNull List<EffectProblem> effectProblems,
    List<GeneratorAction> generatorActions)
  {
    return new Success(rowIdReplacements, appliedEffects, effectProblems, generatorActions);
  }

  public static Errors errors(StructureException e) {
    // Takes the message from the exception's localized message and the row from its getRow,
    // keeping the exception itself as the throwable.
    return new Errors(e, e.getLocalizedMessage(), e.getRow());
  }

  public static Interaction interaction(List<InteractionParameter> parameters) {
    return new Interaction(parameters);
  }

  @Nullable
  public static LongLongMap getRowIdReplacements(UpdatableForestSource.UpdateResult result) {
    // Errors, Interaction and any other implementation give null, as does a Success built without
    // replacements.
    if (result instanceof UpdateResultImpl.Success) {
      return ((Success) result).getRowIdReplacements();
    }
    return null;
  }
}
