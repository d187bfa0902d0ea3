package com.almworks.jira.structure.api2g.attribute;

import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.atlassian.annotations.PublicApi;

import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The format in which an attribute's value is asked for: an id (as it appears in requests) and the
 * class of the values.
 */
@PublicApi
@Immutable
public final class ValueFormat<T> {
  /**
   * TEXT and HTML share the class String but differ in id, so they are not equal.
   */
  public static final ValueFormat<String> TEXT = new ValueFormat<String>("text", String.class);
  public static final ValueFormat<String> HTML = new ValueFormat<String>("html", String.class);
  public static final ValueFormat<Number> NUMBER = new ValueFormat<Number>("number", Number.class);
  /** Timestamps in milliseconds since the epoch. */
  public static final ValueFormat<Long> TIME = new ValueFormat<Long>("time", Long.class);
  /** Durations in milliseconds. */
  public static final ValueFormat<Long> DURATION = new ValueFormat<Long>("duration", Long.class);
  public static final ValueFormat<Boolean> BOOLEAN = new ValueFormat<Boolean>("boolean", Boolean.class);
  public static final ValueFormat<ItemIdentity> ID = new ValueFormat<ItemIdentity>("id", ItemIdentity.class);
  /**
   * Raw type because Map.class is a Class<Map>, not a Class<Map<String, Object>>.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final ValueFormat<Map<String, Object>> JSON_OBJECT = new ValueFormat("json_object", Map.class);
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final ValueFormat<List<Object>> JSON_ARRAY = new ValueFormat("json_array", List.class);
  /** Values that can be compared with each other, for sorting. */
  public static final ValueFormat<Comparable> ORDER = new ValueFormat<Comparable>("order", Comparable.class);

  /**
   * Must stay declared after the constants above. Static fields are set in textual order, so
   * declaring it earlier would fill it with nulls.
   */
  private static final ValueFormat<?>[] STANDARD = {TEXT, HTML, NUMBER, TIME, DURATION, BOOLEAN, ID, JSON_OBJECT, JSON_ARRAY, ORDER};

  @NotNull private final String myFormatId;
  @NotNull private final Class<T> myValueClass;

  public ValueFormat(@NotNull String formatId, @NotNull Class<T> valueClass) {
    myFormatId = formatId;
    myValueClass = valueClass;
  }

  /**
   * @return one of the standard formats by its id, or null if there is none with this id
   */
  @Nullable
  public static ValueFormat<?> getStandardFormat(@Nullable String formatId) {
    if (formatId == null) return null;
    // Searches only the standard formats. Ids of other formats, such as "user", give null.
    for (ValueFormat<?> format : STANDARD) {
      if (format.myFormatId.equals(formatId)) return format;
    }
    return null;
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
    // Two formats are equal only when both the id and the value class match.
    return myFormatId.equals(that.myFormatId) && myValueClass.equals(that.myValueClass);
  }

  @Override
  public int hashCode() {
    return 31 * myFormatId.hashCode() + myValueClass.hashCode();
  }

  @Override
  public String toString() {
    // Only the id is returned, which is what AttributeSpec.toString shows after the colon.
    return myFormatId;
  }
}
