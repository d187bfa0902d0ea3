package com.almworks.jira.structure.api.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Copies loosely typed maps into String-keyed LinkedHashMaps that keep insertion order, optionally
 * validating them for JSON and making every level read-only.
 */
public class JsonMapUtil {
  /**
   * These conditions are checked if verify=true:
   * <li>Map has no null keys or values
   * <li>Map keys are Strings</li>
   * <li>Map values are objects compatible with Jackson Json parser, so JSONable</li>
   * */
  @Contract("_, false, _, _ -> !null")
  public static Map<String, Object> copyParameters(Map<?, ?> parameters, boolean allowNull, boolean makeImmutable, boolean verify) {
    // Null and empty input are treated alike.
    boolean empty = parameters == null || parameters.isEmpty();
    if (empty) {
      if (allowNull) {
        return null;
      }
      if (makeImmutable) {
        return Collections.emptyMap();
      }
    }
    // Empty input reaches this point only when both flags are false, and then a new mutable empty
    // map comes back. A null map goes in as the single vararg and is skipped.
    return mergeParameters(makeImmutable, verify, parameters);
  }

  @NotNull
  public static Map<String, Object> mergeParameters(boolean makeImmutable, boolean verify, Map<?, ?>... parameters) {
    // Later maps win on duplicate keys, while the key keeps its first position. For example,
    // merging {a=1, b=2} with {a=3} gives {a=3, b=2}.
    LinkedHashMap<String, Object> r = new LinkedHashMap<String, Object>();
    if (parameters != null) {
      for (Map<?, ?> map : parameters) {
        if (map != null) {
          for (Map.Entry<?, ?> e : map.entrySet()) {
            Object key = e.getKey();
            Object value = e.getValue();
            if (verify) {
              if (key == null)
                throw new IllegalArgumentException("null key");
              if (!(key instanceof String))
                throw new IllegalArgumentException("non-string key: " + key);
              // Validation is deep, so a bad value anywhere inside a nested list or map rejects
              // the whole call.
              checkValidParameter(value);
            }
            // Without verify, a non-String key fails here with ClassCastException instead of
            // IllegalArgumentException.
            r.put(((String) key), copyParameter(value, makeImmutable));
          }
        }
      }
    }
    // copyParameter has already wrapped nested lists and maps, so with makeImmutable every level
    // is read-only.
    return makeImmutable ? Collections.unmodifiableMap(r) : r;
  }

  /**
   * Deep-copies Lists and Maps and turns nested map keys into strings with String.valueOf. Other
   * values are shared, not copied.
   */
  public static Object copyParameter(Object value, boolean makeImmutable) {
    // Nothing here limits recursion depth. With verify on, checkValidParameter has already
    // rejected cyclic input before this runs.
    if (value instanceof List) {
      List<?> list = (List<?>) value;
      List<Object> r = new ArrayList<Object>(list.size());
      for (Object elem : list)
        r.add(copyParameter(elem, makeImmutable));
      return makeImmutable ? Collections.unmodifiableList(r) : r;
    } else if (value instanceof Map) {
      Map<?, ?> map = (Map<?, ?>) value;
      // Nested keys with the same string form collapse into one, and the later one wins. For
      // example, keys 1 and "1" both become "1".
      Map<String, Object> r = new LinkedHashMap<String, Object>();
      for (Map.Entry<?, ?> e : map.entrySet())
        r.put(String.valueOf(e.getKey()), copyParameter(e.getValue(), makeImmutable));
      return makeImmutable ? Collections.unmodifiableMap(r) : r;
    } else
      return value;
  }

  /**
   * Cyclic or very deep structures overflow the recursion, and this surfaces as
   * IllegalArgumentException.
   */
  public static void checkValidParameter(Object value) throws IllegalArgumentException {
    try {
      checkValidParameter0(value);
    } catch (StackOverflowError e) {
      throw new IllegalArgumentException("stack overflow", e);
    }
  }

  /**
   * Only String, Integer, Long, Double, Boolean, List and Map pass; other Number types such as
   * Float or Short are rejected.
   */
  private static void checkValidParameter0(Object value) throws IllegalArgumentException {
    if (value == null)
      throw new IllegalArgumentException("null value");
    if (value instanceof String)
      return;
    if (value instanceof Integer)
      return;
    if (value instanceof Long)
      return;
    if (value instanceof Double)
      return;
    if (value instanceof Boolean)
      return;
    if (value instanceof List) {
      List<?> list = (List<?>) value;
      int index = 0;
      for (Object elem : list) {
        try {
          checkValidParameter0(elem);
          // Incremented only after a valid element, so on failure index is the failing element's
          // position.
          index++;
        } catch (IllegalArgumentException ex) {
          throw new IllegalArgumentException("invalid list: invalid value at index " + index + ": " + ex.getMessage(), ex);
        }
      }
      return;
    }
    if (value instanceof Map) {
      Map<?, ?> map = (Map<?, ?>) value;
      for (Map.Entry<?, ?> e : map.entrySet()) {
        // A null key also fails this check and is reported as "non-string key null".
        if (!(e.getKey() instanceof String))
          throw new IllegalArgumentException("invalid map: non-string key " + e.getKey());
        try {
          checkValidParameter0(e.getValue());
        } catch (IllegalArgumentException ex) {
          // Messages nest, so the error shows the path to the invalid value.
          throw new IllegalArgumentException("invalid map: invalid value for key " + e.getKey() + ": " + ex.getMessage(), ex);
        }
      }
      return;
    }
    // Arrays and collections other than List, such as Set, also end here, since only List and Map
    // are walked.
    throw new IllegalArgumentException("invalid value type: " + value.getClass().getName());
  }
}
