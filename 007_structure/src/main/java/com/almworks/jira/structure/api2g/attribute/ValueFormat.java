package com.almworks.jira.structure.api2g.attribute;

import com.atlassian.annotations.PublicApi;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;

/**
 * The format in which an attribute's value is asked for: an id (as it appears in requests) and the
 * class of the values.
 */
@PublicApi
@Immutable
public final class ValueFormat<T> {
  @NotNull private final String myFormatId;
  @NotNull private final Class<T> myValueClass;

  public ValueFormat(@NotNull String formatId, @NotNull Class<T> valueClass) {
    myFormatId = formatId;
    myValueClass = valueClass;
  }

  @NotNull
  public String getFormatId() {
    return myFormatId;
  }

  @NotNull
  public Class<T> getValueClass() {
    return myValueClass;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ValueFormat)) return false;
    ValueFormat<?> that = (ValueFormat<?>) o;
    return myFormatId.equals(that.myFormatId) && myValueClass.equals(that.myValueClass);
  }

  @Override
  public int hashCode() {
    return 31 * myFormatId.hashCode() + myValueClass.hashCode();
  }

  @Override
  public String toString() {
    return myFormatId;
  }
}
