package com.almworks.jira.structure.api.attribute;

import com.almworks.jira.structure.api.util.SpecParams;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Names an attribute: its ID, the format of its values and its parameters. Immutable; equal specs
 * give the same values.
 */
public final class AttributeSpec<T> {
  @NotNull
  private final String myId;
  @NotNull
  private final ValueFormat<T> myFormat;
  @NotNull
  private final SpecParams myParams;
  /**
   * Hash cached on first use; 0 means not computed yet, so a spec whose hash really is 0
   * recomputes it each time.
   */
  private int myHashCode;

  public AttributeSpec(@NotNull String id, @NotNull ValueFormat<T> format) {
    this(id, format, SpecParams.EMPTY);
  }

  public AttributeSpec(@NotNull String id, @NotNull ValueFormat<T> format, @Nullable Map<String, ?> params) {
    this(id, format, new SpecParams(params));
  }

  public AttributeSpec(@NotNull String id, @NotNull ValueFormat<T> format, @Nullable SpecParams params) {
    // The checks repeat @NotNull at run time, and refuse an empty ID too.
    if (id == null || id.isEmpty()) throw new IllegalArgumentException("attribute id is required");
    if (format == null) throw new IllegalArgumentException("attribute format is required");
    myId = id;
    myFormat = format;
    // A null params value becomes EMPTY, so getParams never returns null.
    myParams = params == null ? SpecParams.EMPTY : params;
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
  public SpecParams getParams() {
    return myParams;
  }

  @NotNull
  public Map<String, Object> getParamsMap() {
    return myParams.getObjectMap();
  }

  public boolean is(@Nullable String id) {
    return myId.equals(id);
  }

  public boolean is(@Nullable String id, @Nullable ValueFormat<?> format) {
    return myId.equals(id) && myFormat.equals(format);
  }

  /** True if the values of this attribute are in the given format. */
  public boolean is(@Nullable ValueFormat<?> format) {
    return myFormat.equals(format);
  }

  /**
   * @return the same attribute in another format
   */
  @NotNull
  public <X> AttributeSpec<X> as(@NotNull ValueFormat<X> format) {
    // Keeps ID and params; the result is not equal to this spec, since equals compares formats.
    return new AttributeSpec<>(myId, format, myParams);
  }

  @NotNull
  public AttributeSpec<T> withParam(@NotNull String name, @Nullable Object value) {
    // an attribute as a parameter is kept in its map form, as the params builder and getAttributeParameter have it
    if (value instanceof AttributeSpec) value = AttributeSpecBuilder.specToMap((AttributeSpec<?>) value);
    return new AttributeSpec<>(myId, myFormat, myParams.with(name, value));
  }

  @NotNull
  public AttributeSpec<T> withParams(@Nullable Map<String, ?> params) {
    // Replaces the params as a whole, unlike withParam, which adds or changes one.
    return new AttributeSpec<>(myId, myFormat, params);
  }

  /** The same attribute with the given parameters instead of its own. */
  @NotNull
  public AttributeSpec<T> replaceParams(@Nullable Map<String, ?> params) {
    return withParams(params);
  }

  @NotNull
  public AttributeSpec<T> withoutParams() {
    return new AttributeSpec<>(myId, myFormat, SpecParams.EMPTY);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AttributeSpec)) return false;
    AttributeSpec<?> that = (AttributeSpec<?>) o;
    return myId.equals(that.myId) && myFormat.equals(that.myFormat) && myParams.equals(that.myParams);
  }

  @Override
  public int hashCode() {
    int h = myHashCode;
    if (h == 0) {
      h = Objects.hash(myId, myFormat, myParams);
      myHashCode = h;
    }
    return h;
  }

  @Override
  public String toString() {
    // Params are printed only when there are any.
    return myParams.isEmpty() ? myId + ":" + myFormat : myId + ":" + myFormat + myParams;
  }
}
