package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.optionsource.OptionSourceSpec;

import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The source of the EMPTY spec: no options, nothing valid, nothing to select. */
public class NoOptionSource extends AbstractOptionSource<Object> {
  /**
   * One shared instance, since the source has no state.
   */
  private static final NoOptionSource INSTANCE = new NoOptionSource();

  private NoOptionSource() {
    super(OptionSourceSpec.EMPTY, Collections::emptyList, null, null, null);
  }

  public static NoOptionSource getInstance() {
    return INSTANCE;
  }

  @NotNull
  @Override
  public Object getId(@NotNull Object option) {
    return option;
  }

  @NotNull
  @Override
  public String getName(@NotNull Object option) {
    return String.valueOf(option);
  }

  @Nullable
  @Override
  public Object getById(@NotNull Object id) {
    return null;
  }

  @Nullable
  @Override
  public Object getByName(@NotNull String name) {
    return null;
  }

  @NotNull
  @Override
  public Comparator<Object> getComparator() {
    return Comparator.comparing(String::valueOf);
  }

  @Override
  protected boolean runAdditionalValidation(Object option) {
    // Because of this, isValidOption is false for every option.
    return false;
  }

  @Override
  public boolean isSelectable() {
    // Nothing can be chosen, as there are no options.
    return false;
  }
}
