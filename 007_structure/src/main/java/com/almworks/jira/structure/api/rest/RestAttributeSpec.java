package com.almworks.jira.structure.api.rest;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An attribute spec as sent over REST and stored as JSON: attribute id, value format id and
 * parameters.
 */
@XmlRootElement
public class RestAttributeSpec {
  @XmlElement
  public String id;
  @XmlElement
  public String format;
  @XmlElement
  public Map<String, Object> params;

  public RestAttributeSpec() {
  }

  public RestAttributeSpec(String id, String format, Map<String, Object> params) {
    this.id = id;
    this.format = format;
    this.params = params;
  }

  @NotNull
  public static RestAttributeSpec toRest(@NotNull AttributeSpec<?> spec) {
    // An empty parameter map is sent as null. A non-empty one is copied into a LinkedHashMap,
    // keeping its order but not its later changes.
    Map<String, Object> params = spec.getParamsMap();
    return new RestAttributeSpec(spec.getId(), spec.getFormat().getFormatId(),
      params == null || params.isEmpty() ? null : new LinkedHashMap<>(params));
  }

  @NotNull
  public static RestAttributeSpec fromModel(@NotNull AttributeSpec<?> spec) {
    return toRest(spec);
  }

  /**
   * @return the spec, or null if the REST form is null or not valid
   */
  @Nullable
  public static AttributeSpec<?> fromRest(@Nullable RestAttributeSpec rest) {
    if (rest == null) return null;
    try {
      return fromRestNotNull(rest);
    } catch (IllegalArgumentException e) {
      // Only IllegalArgumentException becomes null; other exceptions from building the spec pass
      // through.
      return null;
    }
  }

  /**
   * @throws IllegalArgumentException if there is no id or the format is not a known one
   */
  @NotNull
  public static AttributeSpec<?> fromRestNotNull(@NotNull RestAttributeSpec rest) {
    // An empty id is rejected the same way as a missing one.
    if (rest.id == null || rest.id.isEmpty()) throw new IllegalArgumentException("attribute id is missing: " + rest);
    // A format id that getStandardFormat does not resolve is rejected.
    ValueFormat<?> format = ValueFormat.getStandardFormat(rest.format);
    if (format == null) throw new IllegalArgumentException("unknown value format: " + rest);
    return create(rest.id, format, rest.params);
  }

  /**
   * Converts each spec in order; null entries are left out.
   *
   * @throws IllegalArgumentException if any spec is not valid
   */
  @NotNull
  public static List<AttributeSpec<?>> fromRestCollection(@Nullable Collection<RestAttributeSpec> specs) {
    List<AttributeSpec<?>> r = new ArrayList<>();
    if (specs != null) {
      for (RestAttributeSpec spec : specs) {
        // Unlike fromRest, a single invalid entry fails the whole call instead of being dropped.
        if (spec != null) r.add(fromRestNotNull(spec));
      }
    }
    return r;
  }

  /**
   * Binds the wildcard format type to T so that AttributeSpec can be built with it.
   */
  private static <T> AttributeSpec<T> create(String id, ValueFormat<T> format, Map<String, Object> params) {
    return new AttributeSpec<>(id, format, params);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof RestAttributeSpec)) return false;
    RestAttributeSpec that = (RestAttributeSpec) o;
    return Objects.equals(id, that.id) && Objects.equals(format, that.format) && Objects.equals(params, that.params);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, format, params);
  }

  @Override
  public String toString() {
    // With id "a", params {x=1} and format "f", this prints a{x=1}:f.
    return id + (params == null || params.isEmpty() ? "" : String.valueOf(params)) + ":" + format;
  }
}
