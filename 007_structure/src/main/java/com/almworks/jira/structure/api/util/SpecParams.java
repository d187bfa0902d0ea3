package com.almworks.jira.structure.api.util;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable parameters of a specification (attribute, column, generator...): a JSON-like map of strings,
 * numbers, booleans, lists and nested maps, with typed readers.
 */
public final class SpecParams {
  /**
   * The shared empty instance; a null or empty map given to the constructor gives a SpecParams
   * equal to it.
   */
  public static final SpecParams EMPTY = new SpecParams(null);
  /** Nested attribute specification read by {@link #getAttributeParameter}. */
  public static final String ATTRIBUTE = "attribute";

  @NotNull
  private final Map<String, Object> myMap;

  public SpecParams(@Nullable Map<String, ?> map) {
    // Copies the top level into a LinkedHashMap, so later changes to the caller's map do not show
    // and key order is kept; nested maps and lists are not copied.
    myMap = map == null || map.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(map));
  }

  @NotNull
  public Map<String, Object> getObjectMap() {
    return myMap;
  }

  /** The parameters as a map, as they are (it cannot be changed). */
  @NotNull
  public Map<String, Object> asImmutableMap() {
    return myMap;
  }

  public boolean isEmpty() {
    return myMap.isEmpty();
  }

  public boolean containsKey(@Nullable String name) {
    return myMap.containsKey(name);
  }

  public boolean has(@Nullable String name) {
    return containsKey(name);
  }

  @Nullable
  public Object get(@Nullable String name) {
    return myMap.get(name);
  }

  @Nullable
  public String getString(@Nullable String name) {
    Object v = myMap.get(name);
    return v == null ? null : String.valueOf(v);
  }

  public boolean getBoolean(@Nullable String name) {
    Object v = myMap.get(name);
    if (v instanceof Boolean) return (Boolean) v;
    // Only the text "true", in any case and trimmed, counts; "1" or "yes" gives false.
    return v != null && "true".equalsIgnoreCase(String.valueOf(v).trim());
  }

  /** The number under the name, or 0 if there is none or it is not a number. */
  public long getLong(@Nullable String name) {
    Object v = myMap.get(name);
    if (v instanceof Number) return ((Number) v).longValue();
    // A fractional number is truncated (2.7 gives 2); unparsable text gives 0.
    return v == null ? 0 : StructureUtil.lv(String.valueOf(v), 0);
  }

  public int getInt(@Nullable String name) {
    // Narrowing keeps the low 32 bits: 4294967297 gives 1.
    return (int) getLong(name);
  }

  @NotNull
  public List<String> getStringList(@Nullable String name) {
    return StructureUtil.getStringList(myMap.get(name));
  }

  /** A nested map as SpecParams; null if the value is not a map. */
  @Nullable
  @SuppressWarnings("unchecked")
  public SpecParams getObject(@Nullable String name) {
    Object v = myMap.get(name);
    // Wraps a fresh copy on every call.
    return v instanceof Map ? new SpecParams((Map<String, ?>) v) : null;
  }

  /**
   * Reads the attribute specification nested under {@link #ATTRIBUTE} ({@code id}, {@code format}, {@code params}).
   *
   * @param format the format to give the spec; if null, the nested format (text if none)
   * @return the spec, or null if the parameter is missing or has no ID
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public <T> AttributeSpec<T> getAttributeParameter(@Nullable ValueFormat<T> format) {
    return getAttributeParameter(ATTRIBUTE, format);
  }

  /**
   * The attribute specification under the key ({@code {"id": ..., "format": ..., "params": ...}}), in the given
   * format, or in its own format (text if it names none) when the given one is null.
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public <T> AttributeSpec<T> getAttributeParameter(@NotNull String key, @Nullable ValueFormat<T> format) {
    SpecParams a = getObject(key);
    if (a == null) return null;
    String id = a.getString("id");
    if (id == null || id.isEmpty()) return null;
    ValueFormat<?> f = format;
    // A format name that is not standard falls back to text.
    if (f == null) {
      f = ValueFormat.getStandardFormat(a.getString("format"));
      if (f == null) f = ValueFormat.TEXT;
    }
    SpecParams params = a.getObject("params");
    return new AttributeSpec<>(id, (ValueFormat<T>) f, params);
  }

  @NotNull
  public SpecParams with(@NotNull String name, @Nullable Object value) {
    Map<String, Object> m = new LinkedHashMap<>(myMap);
    // A null value removes the key, so nulls are never stored this way.
    if (value == null) m.remove(name);
    else m.put(name, value);
    return new SpecParams(m);
  }

  @NotNull
  public java.util.Set<String> keys() {
    return myMap.keySet();
  }

  @NotNull
  public List<String> getNames() {
    return new ArrayList<>(myMap.keySet());
  }

  @Override
  public boolean equals(Object o) {
    // Map equality ignores key order.
    return this == o || o instanceof SpecParams && myMap.equals(((SpecParams) o).myMap);
  }

  @Override
  public int hashCode() {
    return myMap.hashCode();
  }

  @Override
  public String toString() {
    return myMap.toString();
  }
}
