package com.almworks.jira.structure.api2g.attribute;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Builds an {@link AttributeSpec}, with parameters set one by one.
 */
public final class AttributeSpecBuilder<T> {
  /** Parameter that holds another attribute, the one this attribute is computed from. */
  public static final String ATTRIBUTE_PARAM = "attribute";

  private final String myId;
  private final ValueFormat<T> myFormat;
  private final Map<String, Object> myParams = new LinkedHashMap<String, Object>();

  private AttributeSpecBuilder(String id, ValueFormat<T> format) {
    myId = id;
    myFormat = format;
  }

  @NotNull
  public static <T> AttributeSpecBuilder<T> create(@NotNull String id, @NotNull ValueFormat<T> format) {
    return new AttributeSpecBuilder<T>(id, format);
  }

  @NotNull
  public ParamsBuilder params() {
    return new ParamsBuilder();
  }

  @NotNull
  public AttributeSpec<T> build() {
    // AttributeSpec copies the params, so later set calls on this builder do not change specs
    // already built.
    return new AttributeSpec<T>(myId, myFormat, myParams);
  }

  public final class ParamsBuilder {
    private ParamsBuilder() {}

    /**
     * Sets the {@link #ATTRIBUTE_PARAM} parameter to the spec, kept as a map of its id, format and parameters.
     */
    @NotNull
    public ParamsBuilder setAttribute(@NotNull AttributeSpec<?> spec) {
      // The nested spec is stored as plain values. Its format is kept by its id string, not as a
      // ValueFormat object, and params are left out when empty.
      Map<String, Object> value = new LinkedHashMap<String, Object>();
      value.put("id", spec.getId());
      value.put("format", spec.getFormat().getFormatId());
      if (!spec.getParams().isEmpty())
        value.put("params", spec.getParams());
      myParams.put(ATTRIBUTE_PARAM, value);
      return this;
    }

    /** Sets a parameter of the spec. */
    @NotNull
    public ParamsBuilder set(@NotNull String name, @NotNull Object value) {
      // Setting the same name again replaces the earlier value.
      myParams.put(name, value);
      return this;
    }

    @NotNull
    public AttributeSpec<T> build() {
      // Builds from the outer builder, whose params this inner builder writes to.
      return AttributeSpecBuilder.this.build();
    }
  }
}
