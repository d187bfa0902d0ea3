package com.almworks.jira.structure.api.attribute;

import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The format of an attribute's values: an ID and the Java class of the values. Two formats are equal when
 * their IDs are equal.
 */
public class ValueFormat<T> {
  /**
   * Two formats are equal when their IDs match, whatever their value classes. A custom format with
   * the ID "text" equals TEXT.
   */
  public static final ValueFormat<String> TEXT = new ValueFormat<>("text", String.class);
  public static final ValueFormat<String> HTML = new ValueFormat<>("html", String.class);
  public static final ValueFormat<Number> NUMBER = new ValueFormat<>("number", Number.class);
  /** Timestamps in milliseconds since the epoch. */
  public static final ValueFormat<Long> TIME = new ValueFormat<>("time", Long.class);
  /** Durations in milliseconds. */
  public static final ValueFormat<Long> DURATION = new ValueFormat<>("duration", Long.class);
  public static final ValueFormat<Boolean> BOOLEAN = new ValueFormat<>("boolean", Boolean.class);
  public static final ValueFormat<ItemIdentity> ID = new ValueFormat<>("id", ItemIdentity.class);
  /**
   * Map.class is Class<Map>, not Class<Map<String, Object>>. The raw constructor and the unchecked
   * conversion are needed to get the typed constant.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final ValueFormat<Map<String, Object>> JSON_OBJECT = new ValueFormat("json_object", Map.class);
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final ValueFormat<List<Object>> JSON_ARRAY = new ValueFormat("json_array", List.class);
  /** Values that can be compared with each other, for sorting. */
  public static final ValueFormat<Comparable> ORDER = new ValueFormat<>("order", Comparable.class);
  public static final ValueFormat<Object> ANY = new ValueFormat<>("any", Object.class);

  /**
   * getStandardFormat searches only this array, in this order. A constant left out of it cannot be
   * found by its ID.
   */
  private static final ValueFormat<?>[] STANDARD = {TEXT, HTML, NUMBER, TIME, DURATION, BOOLEAN, ID, JSON_OBJECT, JSON_ARRAY, ORDER, ANY};

  @NotNull
  private final String myFormatId;
  @NotNull
  private final Class<T> myValueClass;

  public ValueFormat(@NotNull String formatId, @NotNull Class<T> valueClass) {
    // Checked even with the annotations, because equals and hashCode depend on a non-null ID.
    if (formatId == null || valueClass == null) throw new IllegalArgumentException("format id and value class are required");
    myFormatId = formatId;
    myValueClass = valueClass;
  }

  /**
   * @return one of the standard formats by its ID, or null if there is none with this ID
   */
  @Nullable
  public static ValueFormat<?> getStandardFormat(@Nullable String formatId) {
    if (formatId == null) return null;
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

  /**
   * @return the value as this format's class, or null if it is not an instance of it
   */
  @Nullable
  public T cast(@Nullable Object value) {
    // A value of another class gives null rather than an exception. cast(null) gives null too.
    return myValueClass.isInstance(value) ? myValueClass.cast(value) : null;
  }

  /**
   * @return the spec typed with this format if it has this format, otherwise null
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public AttributeSpec<T> cast(@Nullable AttributeSpec<?> spec) {
    // The match goes through equals, so it compares the format ID alone.
    return spec != null && equals(spec.getFormat()) ? (AttributeSpec<T>) spec : null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ValueFormat)) return false;
    return myFormatId.equals(((ValueFormat<?>) o).myFormatId);
  }

  @Override
  public int hashCode() {
    return myFormatId.hashCode();
  }

  @Override
  public String toString() {
    return myFormatId;
  }
}
