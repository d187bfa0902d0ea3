package com.almworks.jira.structure.api2g.attribute;

import com.atlassian.annotations.PublicApi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Names an attribute to load: its id, the parameters that refine it, and the format of the value.
 * Two specs are equal when all three are.
 */
@PublicApi
@Immutable
public final class AttributeSpec<T> {
  @NotNull private final String myId;
  @NotNull private final ValueFormat<T> myFormat;
  @NotNull private final Map<String, Object> myParams;

  public AttributeSpec(@NotNull String id, @NotNull ValueFormat<T> format) {
    this(id, format, null);
  }

  /**
   * A null map and an empty map both become the same empty map, so specs built either way are
   * equal. Other maps are copied, so later changes by the caller do not show through.
   */
  public AttributeSpec(@NotNull String id, @NotNull ValueFormat<T> format, @Nullable Map<String, Object> params) {
    myId = id;
    myFormat = format;
    myParams = params == null || params.isEmpty() ? Collections.<String, Object>emptyMap()
      : Collections.unmodifiableMap(new LinkedHashMap<String, Object>(params));
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public ValueFormat<T> getFormat() {
    return myFormat;
  }

  @NotNull
  public Map<String, Object> getParams() {
    return myParams;
  }

  /**
   * @return the same attribute in another format
   */
  @NotNull
  public <X> AttributeSpec<X> as(@NotNull ValueFormat<X> format) {
    return new AttributeSpec<X>(myId, format, myParams);
  }

  /**
   * @return a spec with the same id and format, and the parameter set to the value (or removed, for a null value)
   */
  @NotNull
  public AttributeSpec<T> withParam(@NotNull String name, @Nullable Object value) {
    // The spec's own map is unmodifiable, so changes go to a copy. The constructor then copies it
    // again and freezes it.
    Map<String, Object> params = new LinkedHashMap<String, Object>(myParams);
    if (value == null)
      params.remove(name);
    else
      params.put(name, value);
    return new AttributeSpec<T>(myId, myFormat, params);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AttributeSpec)) return false;
    AttributeSpec<?> that = (AttributeSpec<?>) o;
    // Params are compared as maps, so the order in which they were set does not matter.
    return myId.equals(that.myId) && myFormat.equals(that.myFormat) && myParams.equals(that.myParams);
  }

  @Override
  public int hashCode() {
    // Built from the same three fields as equals, so equal specs hash alike.
    return (31 * myId.hashCode() + myFormat.hashCode()) * 31 + myParams.hashCode();
  }

  @Override
  public String toString() {
    // For example "summary:text", or "x{a=1}:number" when there are params.
    return myId + (myParams.isEmpty() ? "" : String.valueOf(myParams)) + ":" + myFormat;
  }
}
