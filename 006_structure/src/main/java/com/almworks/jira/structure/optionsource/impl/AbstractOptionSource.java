package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.almworks.jira.structure.optionsource.TypedOptionSource;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An option source over a supplied collection: the filter keeps the options offered, the validation (and the
 * subclass's own check) decides which values are accepted, the placeholder is an i18n key.
 */
public abstract class AbstractOptionSource<T> implements TypedOptionSource<T> {
  /** Options are looked up on the server when the source holds more than this many. */
  private static final long SEARCH_THRESHOLD = 100;

  @NotNull
  protected final OptionSourceSpec mySourceSpec;
  @NotNull
  protected final Supplier<Collection<T>> myCollectionSupplier;
  @Nullable
  protected final Predicate<T> myFilter;
  @Nullable
  protected final Predicate<T> myValidation;
  @Nullable
  private final String myPlaceholderKey;

  protected AbstractOptionSource(@NotNull OptionSourceSpec sourceSpec, @NotNull Supplier<Collection<T>> collectionSupplier,
    @Nullable Predicate<T> filter, @Nullable Predicate<T> validation, @Nullable String placeholderKey)
  {
    mySourceSpec = sourceSpec;
    myCollectionSupplier = collectionSupplier;
    myFilter = filter;
    myValidation = validation;
    myPlaceholderKey = placeholderKey;
  }

  @NotNull
  protected Stream<T> filtered() {
    Collection<T> all = myCollectionSupplier.get();
    // A null collection counts as empty, and null elements are dropped first, so the filter never
    // sees null.
    Stream<T> stream = all == null ? Stream.empty() : all.stream().filter(Objects::nonNull);
    return myFilter == null ? stream : stream.filter(myFilter);
  }

  @NotNull
  @Override
  public Collection<T> getOptions() {
    List<T> options = filtered().collect(Collectors.toList());
    // Sorted with the subclass's comparator on every call.
    options.sort(getComparator());
    return options;
  }

  @Override
  public boolean isValidOption(@Nullable T option) {
    // Null is never valid. An option must pass the filter as well as the validation, so an option
    // that getOptions leaves out is rejected too. The subclass check runs last.
    return option != null && (myFilter == null || myFilter.test(option))
      && (myValidation == null || myValidation.test(option)) && runAdditionalValidation(option);
  }

  protected abstract boolean runAdditionalValidation(T option);

  @Nullable
  protected T nullIfInvalid(@Nullable T option) {
    return isValidOption(option) ? option : null;
  }

  @NotNull
  @Override
  public String getLabel(@NotNull T option) {
    return getName(option);
  }

  @Nullable
  @Override
  public String getIconURL(@NotNull T option) {
    return null;
  }

  @Nullable
  @Override
  public String getGroupI18nKey(@NotNull T option) {
    return null;
  }

  @NotNull
  @Override
  public OptionSourceSpec getSpec() {
    return mySourceSpec;
  }

  @Override
  public boolean isSearchable() {
    // Counts the whole filtered stream on each call. For example, 101 options make the source
    // searchable, while exactly 100 do not.
    return filtered().count() > getSearchThreshold();
  }

  @Override
  public long getSearchThreshold() {
    return SEARCH_THRESHOLD;
  }

  @Override
  public boolean hasIcons() {
    return false;
  }

  @Nullable
  @Override
  public String getPlaceholder() {
    return myPlaceholderKey == null ? null : StructureUtil.getTextInCurrentUserLocale(myPlaceholderKey);
  }

  @NotNull
  @Override
  public Collection<T> getSuggestions() {
    return Collections.emptyList();
  }

  @Override
  public boolean isSelectable() {
    return true;
  }
}
