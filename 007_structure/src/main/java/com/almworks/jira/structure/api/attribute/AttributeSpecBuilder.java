package com.almworks.jira.structure.api.attribute;

import com.almworks.jira.structure.api.util.SpecParams;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds an {@link AttributeSpec}, with a builder for its (nested) parameters:
 * {@code AttributeSpecBuilder.create("sum", ValueFormat.NUMBER).params().setAttribute(spec).build()}.
 */
public final class AttributeSpecBuilder<T> {
  /**
   * ID and format are not final: setId and setFormat change them in place.
   */
  @NotNull
  private String myId;
  @NotNull
  private ValueFormat<T> myFormat;
  @NotNull
  private final ParamsBuilder<T> myParams;

  private AttributeSpecBuilder(@NotNull String id, @NotNull ValueFormat<T> format, @Nullable Map<String, ?> params) {
    myId = id;
    myFormat = format;
    // The top-level params builder has no parent, so done() on it returns itself.
    myParams = new ParamsBuilder<>(this, null, params);
  }

  @NotNull
  public static <T> AttributeSpecBuilder<T> create(@NotNull String id, @NotNull ValueFormat<T> format) {
    return new AttributeSpecBuilder<>(id, format, null);
  }

  @NotNull
  public static <T> AttributeSpecBuilder<T> create(@NotNull String id, @NotNull ValueFormat<T> format, @Nullable Map<String, ?> params) {
    return new AttributeSpecBuilder<>(id, format, params);
  }

  @NotNull
  public static <T> AttributeSpecBuilder<T> create(@NotNull String id, @NotNull ValueFormat<T> format, @Nullable SpecParams params) {
    // SpecParams is read back as a plain map, since the params builder works on maps.
    return new AttributeSpecBuilder<>(id, format, params == null ? null : params.getObjectMap());
  }

  @NotNull
  public static <T> AttributeSpecBuilder<T> create(@NotNull AttributeSpec<T> spec) {
    return new AttributeSpecBuilder<>(spec.getId(), spec.getFormat(), spec.getParamsMap());
  }

  public AttributeSpecBuilder<T> setId(@NotNull String id) {
    myId = id;
    return this;
  }

  /**
   * Returns this same builder under the new type; keep the returned reference, as the old one
   * still has the old type argument.
   */
  @SuppressWarnings("unchecked")
  public <X> AttributeSpecBuilder<X> setFormat(@NotNull ValueFormat<X> format) {
    AttributeSpecBuilder<X> self = (AttributeSpecBuilder<X>) this;
    self.myFormat = format;
    return self;
  }

  /** The builder of the top-level parameters. */
  @NotNull
  public ParamsBuilder<T> params() {
    return myParams;
  }

  public AttributeSpecBuilder<T> withParam(@NotNull String name, @Nullable Object value) {
    myParams.set(name, value);
    return this;
  }

  @NotNull
  public AttributeSpec<T> build() {
    // Nested builders are turned into maps at each call, so the builder stays usable and every
    // build gives a new spec.
    return new AttributeSpec<>(myId, myFormat, myParams.toMap());
  }

  /** Puts an attribute spec into parameters as a nested map (id, format, params), as SpecParams reads it. */
  @NotNull
  static Map<String, Object> specToMap(@NotNull AttributeSpec<?> spec) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", spec.getId());
    m.put("format", spec.getFormat().getFormatId());
    // The "params" key is there only when the spec has parameters.
    if (!spec.getParams().isEmpty()) m.put("params", spec.getParamsMap());
    return m;
  }

  /** Parameters at one level; {@link #object(String)} goes into a nested map and {@link #done()} comes back. */
  public static final class ParamsBuilder<T> {
    @NotNull
    private final AttributeSpecBuilder<T> mySpecBuilder;
    @Nullable
    private final ParamsBuilder<T> myParent;
    @NotNull
    private final Map<String, Object> myMap = new LinkedHashMap<>();

    private ParamsBuilder(@NotNull AttributeSpecBuilder<T> specBuilder, @Nullable ParamsBuilder<T> parent, @Nullable Map<String, ?> values) {
      mySpecBuilder = specBuilder;
      myParent = parent;
      if (values != null) copyFrom(values);
    }

    public ParamsBuilder<T> set(@NotNull String name, @Nullable Object value) {
      // A null value removes the name, so this builder never keeps null values; copyFrom follows
      // the same rule.
      if (value == null) myMap.remove(name);
      else myMap.put(name, value);
      return this;
    }

    /** Sets the attribute that the spec depends on, under {@link SpecParams#ATTRIBUTE}. */
    public ParamsBuilder<T> setAttribute(@NotNull AttributeSpec<?> spec) {
      return setAttribute(SpecParams.ATTRIBUTE, spec);
    }

    public ParamsBuilder<T> setAttribute(@NotNull String name, @NotNull AttributeSpec<?> spec) {
      // Kept in the map form of specToMap, the same form AttributeSpec.withParam uses.
      myMap.put(name, specToMap(spec));
      return this;
    }

    public ParamsBuilder<T> remove(@NotNull String name) {
      myMap.remove(name);
      return this;
    }

    public ParamsBuilder<T> copyFrom(@Nullable Map<String, ?> values) {
      if (values != null) {
        for (Map.Entry<String, ?> e : values.entrySet()) set(e.getKey(), e.getValue());
      }
      return this;
    }

    /** Goes into the nested map under the name (created if missing). */
    @SuppressWarnings("unchecked")
    public ParamsBuilder<T> object(@NotNull String name) {
      // A name that already holds a builder gives that builder, so repeated calls share one level;
      // a map under the name is copied into the new level; any other value there is replaced.
      Object existing = myMap.get(name);
      if (existing instanceof ParamsBuilder) return (ParamsBuilder<T>) existing;
      ParamsBuilder<T> child = new ParamsBuilder<>(mySpecBuilder, this, existing instanceof Map ? (Map<String, ?>) existing : null);
      myMap.put(name, child);
      return child;
    }

    /** Back to the enclosing level (the top level stays). */
    public ParamsBuilder<T> done() {
      return myParent == null ? this : myParent;
    }

    @NotNull
    public AttributeSpec<T> build() {
      return mySpecBuilder.build();
    }

    @NotNull
    Map<String, Object> toMap() {
      Map<String, Object> r = new LinkedHashMap<>();
      for (Map.Entry<String, Object> e : myMap.entrySet()) {
        Object v = e.getValue();
        // Nested levels become maps recursively; other values are put in as they are.
        r.put(e.getKey(), v instanceof ParamsBuilder ? ((ParamsBuilder<?>) v).toMap() : v);
      }
      return r;
    }
  }
}
