package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.atlassian.jira.issue.customfields.option.Option;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Options of a select custom field in its relevant configuration, in their sequence. */
public class CustomFieldOptionOptionSource extends AbstractOptionSource<Option> {
  public CustomFieldOptionOptionSource(@NotNull OptionSourceSpec sourceSpec, @NotNull Supplier<Collection<Option>> collectionSupplier,
    @Nullable Predicate<Option> filter)
  {
    super(sourceSpec, collectionSupplier, filter, null, null);
  }

  @NotNull
  @Override
  public Object getId(@NotNull Option option) {
    return option.getOptionId();
  }

  @NotNull
  @Override
  public String getName(@NotNull Option option) {
    return option.getValue();
  }

  @Nullable
  @Override
  public Option getById(@NotNull Object id) {
    // When the id does not give a long, there is no option.
    Long optionId = StructureUtil.lvn(StructureUtil.getSingleString(id));
    // Only options that pass the filter can be found.
    return optionId == null ? null : filtered().filter(o -> Objects.equals(o.getOptionId(), optionId)).findFirst().orElse(null);
  }

  @Nullable
  @Override
  public Option getByName(@NotNull String name) {
    return filtered().filter(o -> name.equals(o.getValue())).findFirst().orElse(null);
  }

  @NotNull
  @Override
  public Comparator<Option> getComparator() {
    // Options without a sequence sort last.
    return Comparator.comparing(Option::getSequence, Comparator.nullsLast(Comparator.naturalOrder()));
  }

  @Override
  protected boolean runAdditionalValidation(Option option) {
    // The option must be among the current filtered options by its id, not merely equal to one
    // passed in.
    return getById(option.getOptionId()) != null;
  }
}
