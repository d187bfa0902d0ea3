/*
 * Describes one candidate outcome for an adjustment, and each factory wraps it in a one-element
 * Stream so callers can concatenate or flatMap several options. Each of the four factories fills
 * one group of fields and leaves the rest null. The groups are: a primary change; a secondary
 * change; an adopter that builds a change from a disowned fragment; or a disowned fragment paired
 * with the change for when it is adopted and the list of changes for when it is not. The kind of
 * an option is therefore given by which fields are non-null.
 */
package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.forest.item.ItemForest;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class AdjustmentOption {

  public final DisownedFragment disowned;
  public final AdjustmentChange ifAdopted;
  public final List<AdjustmentChange> ifNotAdopted;
  public final Function<DisownedFragment, AdjustmentChange> adopter;
  public final AdjustmentChange primaryChange;
  public final AdjustmentChange secondaryChange;

  /**
   * Private so that only the factories below create options, which keeps each instance to exactly
   * one of the four kinds.
   */
  private AdjustmentOption(
    DisownedFragment disowned, AdjustmentChange ifAdopted, List<AdjustmentChange> ifNotAdopted,
    Function<DisownedFragment, AdjustmentChange> adopter, AdjustmentChange primaryChange,
    AdjustmentChange secondaryChange
  ) {
    this.disowned = disowned;
    this.ifAdopted = ifAdopted;
    this.ifNotAdopted = ifNotAdopted;
    this.adopter = adopter;
    this.primaryChange = primaryChange;
    this.secondaryChange = secondaryChange;
  }

  @NotNull
  public static Stream<AdjustmentOption> primary(@NotNull AdjustmentChange change) {
    return Stream.of(new AdjustmentOption(null, null, null, null, change, null));
  }

  @NotNull
  public static Stream<AdjustmentOption> secondary(@NotNull AdjustmentChange change) {
    return Stream.of(new AdjustmentOption(null, null, null, null, null, change));
  }

  @NotNull
  public static Stream<AdjustmentOption> adopt(@NotNull Function<DisownedFragment, AdjustmentChange> adopter) {
    return Stream.of(new AdjustmentOption(null, null, null, adopter, null, null));
  }

  @NotNull
  public static Stream<AdjustmentOption> disown(@NotNull DisownedFragment disowned, @NotNull AdjustmentChange ifAdopted, @NotNull List<AdjustmentChange> ifNotAdopted) {
    return Stream.of(new AdjustmentOption(disowned, ifAdopted, ifNotAdopted, null, null, null));
  }

  /**
   * Pairs a forest fragment with a list of row ids; the constructor requires both to be non-null.
   */
  public static class DisownedFragment {
    @NotNull public final ItemForest fragment;
    @NotNull public final LongList rowIds;

    public DisownedFragment(@NotNull ItemForest fragment, @NotNull LongList rowIds) {
      this.fragment = fragment;
      this.rowIds = rowIds;
    }
  }
}
