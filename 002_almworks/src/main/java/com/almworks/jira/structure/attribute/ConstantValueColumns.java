package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.LoadedValue;
import com.almworks.jira.structure.api.attribute.ValueColumn;

import org.jetbrains.annotations.NotNull;

/** Value columns with the same value for every key. */
public class ConstantValueColumns {
  /**
   * One shared instance serves columns of every key and value type, hence the unchecked cast
   * below.
   */
  private static final LoadedValue<?> UP_TO_DATE_ERROR = LoadedValue.of(AttributeValue.error());

  /** An up-to-date error for every key: the values of an attribute that cannot be loaded. */
  @NotNull
  @SuppressWarnings("unchecked")
  public static <K, T> ValueColumn<K, T> allValuesAreUpToDateErrors() {
    return key -> (LoadedValue<T>) UP_TO_DATE_ERROR;
  }
}
