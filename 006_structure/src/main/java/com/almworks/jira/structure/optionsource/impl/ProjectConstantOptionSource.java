package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.atlassian.jira.project.ProjectConstant;

import java.util.Collection;
import java.util.Comparator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Versions or components of projects: looked up by id and name through the host's managers, grouped by state. */
public class ProjectConstantOptionSource<T extends ProjectConstant> extends AbstractOptionSource<T> {
  /**
   * Lookups by id and by name go through these functions, not through the supplied collection.
   */
  private final Function<Long, T> myById;
  private final Function<String, Collection<T>> myByName;
  private final Function<T, String> myGroupKey;

  public ProjectConstantOptionSource(@NotNull OptionSourceSpec sourceSpec, @NotNull Supplier<Collection<T>> collectionSupplier,
    @NotNull Function<Long, T> byId, @NotNull Function<String, Collection<T>> byName, @NotNull Function<T, String> groupKey,
    @Nullable Predicate<T> filter, @Nullable Predicate<T> validation, @Nullable String placeholderKey)
  {
    super(sourceSpec, collectionSupplier, filter, validation, placeholderKey);
    myById = byId;
    myByName = byName;
    myGroupKey = groupKey;
  }

  @NotNull
  @Override
  public Object getId(@NotNull T option) {
    return option.getId();
  }

  @NotNull
  @Override
  public String getName(@NotNull T option) {
    return option.getName();
  }

  @Nullable
  @Override
  public String getGroupI18nKey(@NotNull T option) {
    // The group key comes from the given function as an i18n key.
    return myGroupKey.apply(option);
  }

  @Nullable
  @Override
  public T getById(@NotNull Object id) {
    Long longId = StructureUtil.lvn(StructureUtil.getSingleString(id));
    // When the id gives no long, the lookup is not called. A found constant must still pass the
    // filter and the validation.
    return longId == null ? null : nullIfInvalid(myById.apply(longId));
  }

  @Nullable
  @Override
  public T getByName(@NotNull String name) {
    Collection<T> found = myByName.apply(name);
    // Several constants may share a name. The first valid one in the function's order wins, and a
    // null result counts as none.
    return found == null ? null : found.stream().filter(this::isValidOption).findFirst().orElse(null);
  }

  @NotNull
  @Override
  public Comparator<T> getComparator() {
    // Names compare ignoring case.
    return Comparator.comparing(ProjectConstant::getName, String.CASE_INSENSITIVE_ORDER);
  }

  @Override
  protected boolean runAdditionalValidation(T option) {
    return true;
  }
}
