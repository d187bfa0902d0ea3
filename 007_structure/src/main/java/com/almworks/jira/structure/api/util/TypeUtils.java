package com.almworks.jira.structure.api.util;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Null-safe conversions and type helpers.
 */
public class TypeUtils {
  @NotNull
  public static String nn(@Nullable String s) {
    return StructureUtil.nn(s);
  }

  @NotNull
  public static <T> T nn(@Nullable T value, @NotNull T defaultValue) {
    return value == null ? defaultValue : value;
  }

  /**
   * Unlike nn, the default may be null, so the result may be null.
   */
  public static <T> T nnv(@Nullable T value, T defaultValue) {
    return value == null ? defaultValue : value;
  }

  public static long nnl(@Nullable Long value) {
    return value == null ? 0L : value;
  }

  public static int nni(@Nullable Integer value) {
    return value == null ? 0 : value;
  }

  @Nullable
  public static Long lvn(@Nullable String s) {
    return StructureUtil.lvn(s);
  }

  /**
   * Any input that lvn maps to null, including null itself, yields defaultValue.
   */
  public static long lv(@Nullable String s, long defaultValue) {
    Long value = lvn(s);
    return value == null ? defaultValue : value;
  }

  @Nullable
  public static Integer ivn(@Nullable String s) {
    return StructureUtil.ivn(s);
  }

  /**
   * Integer.MAX_VALUE + 1L, which is 2147483648, gives false, and so does any value below
   * -2147483648.
   */
  public static boolean fitsIntoInt(long value) {
    return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE;
  }

  @SuppressWarnings("unchecked")
  public static <K, V> Class<Map<K, V>> mapType() {
    // The cast goes through Class<?> because Class<Map> cannot be cast straight to a parameterized
    // Class. Generics are erased, so this is the same Class object.
    return (Class<Map<K, V>>) (Class<?>) StructureUtil.mapType();
  }
}
