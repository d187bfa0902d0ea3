package com.almworks.jira.structure.forest.action;

import com.almworks.integers.LongLongMap;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch;
import com.almworks.jira.structure.api.forest.action.EffectProblem;
import com.almworks.jira.structure.api.forest.action.Interaction;
import com.almworks.jira.structure.api.forest.action.InteractionParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The results of forest actions that forest sources give back, and the questions they ask.
 */
public class ActionResults {
  /**
   * One instance shared by every plain success. Its lists are unmodifiable, so no caller can alter
   * it for the others.
   */
  private static final ActionResultImpl SUCCESS =
    new ActionResultImpl(null, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());

  @NotNull
  public static ActionResult success() {
    return SUCCESS;
  }

  @NotNull
  public static ActionResult success(@Nullable LongLongMap rowIdReplacements) {
    // Null replacements give the shared instance.
    return rowIdReplacements == null ? SUCCESS
      : new ActionResultImpl(rowIdReplacements, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
  }

  @NotNull
  public static ActionResult success(@Nullable LongLongMap rowIdReplacements, @NotNull List<AppliedEffectBatch> appliedEffects,
    @NotNull List<EffectProblem> effectProblems, @NotNull List<GeneratorAction> generatorActions)
  {
    return new ActionResultImpl(rowIdReplacements, appliedEffects, effectProblems, generatorActions);
  }

  public static class ActionResultImpl implements ActionResult {
    private final LongLongMap myRowIdReplacements;
    private final List<AppliedEffectBatch> myAppliedEffects;
    private final List<EffectProblem> myEffectProblems;
    private final List<GeneratorAction> myGeneratorActions;

    ActionResultImpl(@Nullable LongLongMap rowIdReplacements, @NotNull List<AppliedEffectBatch> appliedEffects,
      @NotNull List<EffectProblem> effectProblems, @NotNull List<GeneratorAction> generatorActions)
    {
      // The map is kept as given. Unlike the lists, it is not copied, so later changes to it show
      // through.
      myRowIdReplacements = rowIdReplacements;
      // The lists are copied, so later changes to the arguments do not show, and unmodifiable. A
      // null list throws NullPointerException.
      myAppliedEffects = Collections.unmodifiableList(new ArrayList<>(appliedEffects));
      myEffectProblems = Collections.unmodifiableList(new ArrayList<>(effectProblems));
      myGeneratorActions = Collections.unmodifiableList(new ArrayList<>(generatorActions));
    }

    @Nullable
    @Override
    public LongLongMap getRowIdReplacements() {
      return myRowIdReplacements;
    }

    @NotNull
    @Override
    public List<AppliedEffectBatch> getAppliedEffects() {
      return myAppliedEffects;
    }

    @NotNull
    @Override
    public List<EffectProblem> getEffectProblems() {
      return myEffectProblems;
    }

    /** What each generator did with the action, in the order they were asked. */
    @NotNull
    public List<GeneratorAction> getGeneratorActions() {
      return myGeneratorActions;
    }
  }

  public static class InteractionImpl implements Interaction {
    private final List<InteractionParameter> myParameters;

    public InteractionImpl(@NotNull List<InteractionParameter> parameters) {
      // Copied and unmodifiable, as in ActionResultImpl.
      myParameters = Collections.unmodifiableList(new ArrayList<>(parameters));
    }

    @NotNull
    @Override
    public List<InteractionParameter> getParameters() {
      return myParameters;
    }
  }
}
