package com.almworks.jira.structure.optionsource;

import java.util.Collection;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Typed source of selectable options; the edit template gets IDs, labels and icon URLs from it
 * through the velocity delegate.
 */
public interface TypedOptionSource<T> {
  /**
   * @return the set of known options. Might be empty collection, won't be null.
   */
  @NotNull Collection<T> getOptions();

  /**
   * @param option bound object
   * @return the ID of option which should go to
   * cell of options-table
   */
  @NotNull Object getId(@NotNull T option);

  /**
   * @param option object whose name should be bound
   * @return the name of option
   */
  @NotNull String getName(@NotNull T option);

  /**
   * @param option the object to be checked.
   */
  boolean isValidOption(@Nullable T option);

  /**
   * @return span-like label of option given.
   */
  @NotNull String getLabel(@NotNull T option);

  /**
   * @param option bound object
   * @return URL of icon or null, if the value has no icon
   */
  @Nullable String getIconURL(@NotNull T option);

  /**
   * @return group_key given an option or null
   */
  @Nullable String getGroupI18nKey(@NotNull T option);

  /**
   * @param id ID of option
   * @return Option represented or null
   */
  @Nullable T getById(@NotNull Object id);

  /**
   * @param name Human-readable name of option
   * @return Option represented or null
   */
  @Nullable T getByName(@NotNull String name);

  /**
   * @return comparator to be applied to a list of items to keep
   * correct order
   */
  @NotNull Comparator<T> getComparator();

  /**
   * @return the OptionSourceSpec which
   * instantiated the object
   */
  @NotNull OptionSourceSpec getSpec();

  /**
   * @return Is the source big enough to use server-side search
   */
  boolean isSearchable();

  /**
   * @see #isSearchable()
   */
  long getSearchThreshold();

  /**
   * @return should the frontend show icons
   */
  boolean hasIcons();

  /**
   * @return text to show before choosing an option
   */
  @Nullable String getPlaceholder();

  /**
   * @return a set of objects which are relevant and should be
   * displayed as a default selection.
   * Null values shouldn't be provided.
   */
  @NotNull Collection<T> getSuggestions();

  /**
   * @return whether the option source allows user to select options
   */
  boolean isSelectable();
}
