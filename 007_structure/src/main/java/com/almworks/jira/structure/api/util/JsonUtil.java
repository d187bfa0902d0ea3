package com.almworks.jira.structure.api.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JSON with the newer Jackson: reading and writing values, and JSON put inline into HTML pages.
 */
public class JsonUtil {
  /**
   * Unknown JSON properties are ignored rather than failing the read.
   */
  private static final ObjectMapper DEFAULT_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  /**
   * The same mapper is returned on every call, so reconfiguring it changes the behaviour for every
   * caller of this class.
   */
  @NotNull
  public static ObjectMapper defaultMapper() {
    return DEFAULT_MAPPER;
  }

  @Nullable
  public static String toJson(@Nullable Object value) {
    return toJson(value, DEFAULT_MAPPER);
  }

  @Nullable
  public static String toJson(@Nullable Object value, @NotNull ObjectMapper mapper) {
    // A null value yields null, not the text "null".
    if (value == null) return null;
    try {
      return mapper.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      // Serialization failures become unchecked, so callers need no try block.
      throw new IllegalArgumentException("cannot serialize " + value.getClass(), e);
    }
  }

  /** Reads the value; null or malformed text gives null. */
  @Nullable
  public static <T> T fromJson(@Nullable String json, @NotNull Class<T> valueClass) {
    return fromJson(json, valueClass, DEFAULT_MAPPER);
  }

  @Nullable
  public static <T> T fromJson(@Nullable String json, @NotNull Class<T> valueClass, @NotNull ObjectMapper mapper) {
    // Empty text is treated like null. A read error and a JSON null both give null, so the result
    // alone cannot tell them apart.
    if (json == null || json.isEmpty()) return null;
    try {
      return mapper.readValue(json, valueClass);
    } catch (IOException e) {
      return null;
    }
  }

  /** The same with a mapper of the older Jackson (org.codehaus), which the backup readers hold. */
  @Nullable
  public static <T> T fromJson(@Nullable String json, @NotNull Class<T> valueClass, @NotNull org.codehaus.jackson.map.ObjectMapper mapper) {
    if (json == null || json.isEmpty()) return null;
    try {
      return mapper.readValue(json, valueClass);
    } catch (IOException e) {
      return null;
    }
  }

  @Nullable
  public static <T> T fromJson(@Nullable String json, @NotNull TypeReference<T> type) {
    return fromJson(json, type, DEFAULT_MAPPER);
  }

  @Nullable
  public static <T> T fromJson(@Nullable String json, @NotNull TypeReference<T> type, @NotNull ObjectMapper mapper) {
    if (json == null || json.isEmpty()) return null;
    try {
      return mapper.readValue(json, type);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Makes JSON safe to put into an HTML page inside a script element or an attribute: characters that could end the
   * element or a single-quoted attribute are written as unicode escapes (they can stand only inside JSON strings,
   * where JSON reads the escapes back the same).
   */
  @NotNull
  public static String encodeInlineJson(@Nullable String json) {
    // Null input becomes the JSON literal null, so the output is still valid JSON.
    if (json == null) return "null";
    StringBuilder b = new StringBuilder(json.length() + 16);
    for (int i = 0; i < json.length(); i++) {
      char c = json.charAt(i);
      switch (c) {
        case '<':
        case '>':
        case '&':
        case '\'':
        // U+2028 and U+2029 may appear raw inside JSON strings, but older JavaScript engines read
        // them as line ends, which would break the script.
        case '\u2028':
        case '\u2029':
          b.append(String.format("\\u%04x", (int) c));
          break;
        default:
          b.append(c);
      }
    }
    return b.toString();
  }
}
