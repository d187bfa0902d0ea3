package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.atlassian.jira.issue.IssueConstant;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Issue types or priorities: ids are the constants' string ids, the order is their sequence. */
public class IssueConstantOptionSource<T extends IssueConstant> extends AbstractOptionSource<T> {
  public IssueConstantOptionSource(@NotNull OptionSourceSpec sourceSpec, @NotNull Supplier<Collection<T>> collectionSupplier,
    @Nullable Predicate<T> filter, @Nullable String placeholderKey)
  {
    super(sourceSpec, collectionSupplier, filter, null, placeholderKey);
  }

  @NotNull
  @Override
  public Object getId(@NotNull T option) {
    return option.getId();
  }

  @NotNull
  @Override
  public String getName(@NotNull T option) {
    // Labels and names show the translated name.
    return option.getNameTranslation();
  }

  @Nullable
  @Override
  public String getIconURL(@NotNull T option) {
    return option.getCompleteIconUrl();
  }

  @Override
  public boolean hasIcons() {
    return true;
  }

  @Nullable
  @Override
  public T getById(@NotNull Object id) {
    String idString = StructureUtil.getSingleString(id);
    // Only constants that pass the filter are found, compared by their string ids.
    return filtered().filter(c -> Objects.equals(c.getId(), idString)).findFirst().orElse(null);
  }

  @Nullable
  @Override
  public T getByName(@NotNull String name) {
    // Either the name or its translation matches, ignoring case. The first match in supplier order
    // wins, not in sequence order.
    return filtered().filter(c -> name.equalsIgnoreCase(c.getName()) || name.equalsIgnoreCase(c.getNameTranslation()))
      .findFirst().orElse(null);
  }

  @NotNull
  @Override
  public Comparator<T> getComparator() {
    // Constants without a sequence sort last.
    return Comparator.comparing(IssueConstant::getSequence, Comparator.nullsLast(Comparator.naturalOrder()));
  }

  @Override
  protected boolean runAdditionalValidation(T option) {
    // The option must be among the current filtered constants by its id.
    return getById(option.getId()) != null;
  }
}
