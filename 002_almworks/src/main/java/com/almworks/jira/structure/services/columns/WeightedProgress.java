package com.almworks.jira.structure.services.columns;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.aggregate.Aggregate;
import com.almworks.jira.structure.api.aggregate.AggregateResult;
import com.almworks.jira.structure.api.aggregate.progress.ProgressResult;
import com.atlassian.jira.issue.Issue;
import com.google.common.base.Function;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Progress of an issue over its sub-tree: the weighted average of its children's progress (and, depending on the
 * mode, its own), each child weighing as much as the weights of its whole sub-tree. An override value (such as 1.0
 * for a resolved issue) replaces the calculated progress of the issue. With no weight function all issues weigh
 * the same. Equal when built from equal functions, so that the calculator can cache its values.
 */
final class WeightedProgress implements Aggregate<ProgressResult> {
  /**
   * Weight totals below EPS count as no weight; results within EPS of 0 or 1 are set to 0 or 1.
   */
  private static final double EPS = 1E-5;

  enum IncludeSelfMode {
    /** A parent's own progress is not counted, only its children's. */
    IGNORE_SELF,
    /** A parent's own progress is counted along with its children's when it has one. */
    INCLUDE_SELF_IF_PROGRESS_EXISTS,
    /** A parent's own progress is counted when it has one and its weight is known. */
    INCLUDE_WEIGHT_ONLY_IF_EXISTS
  }

  private final Function<? super Issue, ? extends Number> myProgress;
  @Nullable
  private final Function<? super Issue, ? extends Number> myOverride;
  @Nullable
  private final Function<? super Issue, ? extends Number> myWeight;
  private final IncludeSelfMode myIncludeSelfMode;
  /** Parts without a weight weigh the average of the known weights (as time tracking counts issues without time). */
  private final boolean myAverageMissingWeights;

  WeightedProgress(@NotNull Function<? super Issue, ? extends Number> progress, @Nullable Function<? super Issue, ? extends Number> override,
    @Nullable Function<? super Issue, ? extends Number> weight, @NotNull IncludeSelfMode includeSelfMode, boolean averageMissingWeights)
  {
    myProgress = progress;
    myOverride = override;
    myWeight = weight;
    myIncludeSelfMode = includeSelfMode;
    myAverageMissingWeights = averageMissingWeights;
  }

  @Override
  public ProgressResult calculate(@NotNull Issue issue, @NotNull LongList children, @NotNull AggregateResult values) {
    // Clamped to 0..1; null and NaN mean the issue has no progress of its own.
    Double own = fraction(myProgress.apply(issue));
    // Without a weight function every issue weighs 1; with one, null or NaN give no weight and
    // negatives become 0.
    Double ownWeight = myWeight == null ? Double.valueOf(1) : weight(myWeight.apply(issue));

    List<Result> parts = new ArrayList<Result>(children.size() + 1);
    Double subtreeWeight = null; // stays null while no part of the sub-tree has a weight
    for (LongIterator it : children) {
      // A child's value is the Result this aggregate made for it; anything else adds neither
      // weight nor progress.
      Object value = values.getValue(it.value(), this);
      if (value instanceof Result) {
        Result child = (Result) value;
        // A child's weight counts toward the sub-tree even when the child has no progress.
        if (child.myWeight != null) subtreeWeight = add(subtreeWeight, child.myWeight);
        if (child.myProgress != null) parts.add(child);
      }
    }
    boolean leaf = children.isEmpty();
    // A leaf always counts itself, whatever the mode, so it has something to pass up; IGNORE_SELF
    // never counts a parent's own values.
    boolean includeSelf = leaf || own != null && (myIncludeSelfMode == IncludeSelfMode.INCLUDE_SELF_IF_PROGRESS_EXISTS
      || myIncludeSelfMode == IncludeSelfMode.INCLUDE_WEIGHT_ONLY_IF_EXISTS && ownWeight != null);
    if (includeSelf) {
      if (ownWeight != null) subtreeWeight = add(subtreeWeight, ownWeight);
      // own is null here only for a leaf, whose weight still goes into the sub-tree.
      if (own != null) parts.add(new Result(own, ownWeight));
    }

    Double override = fraction(myOverride == null ? null : myOverride.apply(issue));
    // The override replaces the progress but keeps the sub-tree weight, so the parent still weighs
    // this issue by its whole sub-tree.
    if (override != null) return new Result(override, subtreeWeight);
    // E.g. children at 0.5 (weight 2) and 1.0 (weight 6), self not counted: (1 + 6) / 8 = 0.875,
    // sub-tree weight 8.
    return new Result(average(parts), subtreeWeight);
  }

  private static Double add(@Nullable Double sum, double weight) {
    return sum == null ? weight : sum + weight;
  }

  @Nullable
  private Double average(List<Result> parts) {
    // No part has progress, so the issue has none either, though it may still have a weight.
    if (parts.isEmpty()) return null;
    double known = 0;
    int knownCount = 0;
    for (Result part : parts) {
      if (part.myWeight != null) {
        known += part.myWeight;
        knownCount++;
      }
    }
    // E.g. known weights 2 and 4 give 3 to each part without one, and with none known each gets 1;
    // without averaging such parts are left out.
    Double missingWeight = myAverageMissingWeights ? (knownCount == 0 ? 1d : known / knownCount) : null;
    double sum = 0, total = 0;
    for (Result part : parts) {
      Double w = part.myWeight != null ? part.myWeight : missingWeight;
      if (w == null) continue;
      sum += part.myProgress * w;
      total += w;
    }
    // E.g. parts 0.5 and 1.0, both weighing 0: total is 0, so the plain mean 0.75 is used.
    if (total < EPS) {
      // no weight anywhere: all parts count the same
      sum = 0;
      for (Result part : parts) sum += part.myProgress;
      total = parts.size();
    }
    double progress = sum / total;
    // E.g. 0.999995 becomes 1 and 0.000004 becomes 0.
    if (progress > 1 - EPS) progress = 1;
    if (progress < EPS) progress = 0;
    return progress;
  }

  @Nullable
  private static Double fraction(@Nullable Number n) {
    if (n == null || Double.isNaN(n.doubleValue())) return null;
    // E.g. 1.5 becomes 1 and -0.2 becomes 0.
    return Math.min(Math.max(n.doubleValue(), 0), 1);
  }

  @Nullable
  private static Double weight(@Nullable Number n) {
    if (n == null || Double.isNaN(n.doubleValue())) return null;
    return Math.max(n.doubleValue(), 0);
  }

  @Override
  public List<Aggregate> getDependencies() {
    // Children's values come from this same aggregate, so no other aggregate is needed.
    return Collections.emptyList();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof WeightedProgress)) return false;
    WeightedProgress that = (WeightedProgress) o;
    // Every field that changes the results is compared here; hashCode uses the same fields.
    return myAverageMissingWeights == that.myAverageMissingWeights && myIncludeSelfMode == that.myIncludeSelfMode
      && myProgress.equals(that.myProgress) && Objects.equal(myOverride, that.myOverride) && Objects.equal(myWeight, that.myWeight);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(myProgress, myOverride, myWeight, myIncludeSelfMode, myAverageMissingWeights);
  }

  @Override
  public String toString() {
    // myAverageMissingWeights is left out, so two aggregates that differ only in it print the
    // same.
    return "progress(" + myProgress + "," + myOverride + "," + myWeight + "," + myIncludeSelfMode + ")";
  }

  /**
   * Progress of an issue with the weight of its sub-tree, which its parent's progress is weighted by.
   */
  private static final class Result implements ProgressResult {
    /**
     * Null when nothing counted in the sub-tree has progress.
     */
    @Nullable
    private final Double myProgress;
    /**
     * Null when nothing in the sub-tree has a weight; the parent then adds no weight for this
     * child.
     */
    @Nullable
    private final Double myWeight;

    Result(@Nullable Double progress, @Nullable Double weight) {
      myProgress = progress;
      myWeight = weight;
    }

    @Override
    public Double getProgress() {
      return myProgress;
    }

    @Override
    public String toString() {
      return myProgress + "/" + myWeight;
    }
  }
}
