package com.almworks.jira.structure.api.util;

import com.atlassian.fugue.Function2;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A read-only accessor for a JSONObject, which can also be viewed as an immutable Map.
 */
public class MapObject {
  /**
   * Shared instance returned by traverse() for missing or non-object values, so lookups can be
   * chained without null checks.
   */
  public static final MapObject EMPTY = new MapObject(Collections.<String, Object>emptyMap());

  public static final Function2<JSONArray, Integer, Long> LONG_ARRAY_EXTRACTOR = new Function2<JSONArray, Integer, Long>() {
    public Long apply(JSONArray jsonArray, Integer index) {
      // Non-numeric and missing elements map to null and are then dropped by transform().
      // Fractions are truncated by longValue(), so 2.7 becomes 2.
      Object v = jsonArray.opt(index);
      return v instanceof Number ? ((Number) v).longValue() : null;
    }
  };

  public static final Function2<JSONArray, Integer, String> STRING_ARRAY_EXTRACTOR = new Function2<JSONArray, Integer, String>() {
    public String apply(JSONArray jsonArray, Integer index) {
      // A missing element gives null here, and transform then drops it.
      return jsonArray.optString(index, null);
    }
  };

  public static final Function2<JSONArray, Integer, Object> RAW_OBJECT_ARRAY_EXTRACTOR = new Function2<JSONArray, Integer, Object>() {
    public Object apply(JSONArray jsonArray, Integer index) {
      return jsonArray.opt(index);
    }
  };

  public static final Function2<JSONArray, Integer, MapObject> MAP_OBJECT_ARRAY_EXTRACTOR = new Function2<JSONArray, Integer, MapObject>() {
    public MapObject apply(JSONArray array, Integer i) {
      // Elements that are not objects get null from from() and are dropped by transform.
      return MapObject.from(array.opt(i));
    }
  };

  @NotNull protected final JSONObject myObject;
  protected MapView myMapView;

  public MapObject(JSONObject object) {
    // A null JSONObject becomes an empty one, so myObject is never null.
    myObject = object == null ? new JSONObject() : object;
  }

  public MapObject(Map<?, ?> map) {
    myObject = new JSONObject(map);
  }

  /**
   * Returns null for anything that is neither a JSONObject nor a Map, including null.
   */
  public static MapObject from(Object obj) {
    // EMPTY is never returned here, so callers must check for null.
    if (obj instanceof JSONObject)
      return new MapObject(((JSONObject) obj));
    if (obj instanceof Map)
      return new MapObject(StructureUtil.mapType().cast(obj));
    return null;
  }

  /**
   * Null results from the extractor are skipped, so result indices need not match array indices.
   * For example, [1, "x", 3] with the long extractor gives [1, 3].
   */
  public static <T> List<T> transform(JSONArray array, Function2<JSONArray, Integer, T> extractor) {
    // An empty result is the shared immutable empty list, while a non-empty one is a new
    // ArrayList. Callers should not modify either.
    if (array == null || array.length() == 0)
      return Collections.emptyList();

    int length = array.length();
    ArrayList<T> r = new ArrayList<T>(length);
    for (int i = 0; i < length; i++) {
      T value = extractor.apply(array, i);
      if (value != null)
        r.add(value);
    }
    return r;
  }

  public boolean isEmpty() {
    return myObject.length() == 0;
  }

  public boolean has(String key) {
    return myObject.has(key);
  }

  @Nullable
  public MapObject getObject(String name) {
    Object value = myObject.opt(name);
    // A missing key and a value that is not an object both give null. Use traverse() to get EMPTY
    // instead.
    if (value == null)
      return null;
    if (value instanceof JSONObject)
      return new MapObject(((JSONObject) value));
    // Plain Java maps nested in the object are wrapped the same way as JSONObject values.
    if (value instanceof Map)
      return new MapObject(StructureUtil.mapType().cast(value));
    return null;
  }

  @NotNull
  public MapObject traverse(String name) {
    // A chain such as traverse("a").traverse("b").getString("c") gives null instead of throwing
    // when "a" or "b" is missing.
    MapObject r = getObject(name);
    return r == null ? EMPTY : r;
  }

  @NotNull
  public Iterable<String> keys() {
    return new Iterable<String>() {
      public Iterator<String> iterator() {
        // Each call to iterator() starts a fresh key iterator over the live object.
        return myObject.keys();
      }
    };
  }

  @Nullable
  public Object get(String key) {
    return myObject.opt(key);
  }

  @Nullable
  public String getString(String key) {
    // A missing key gives null, not an empty string.
    return myObject.optString(key, null);
  }

  public long getLong(String key) {
    // Returns 0 when the key is missing or not convertible, so a missing value cannot be told
    // apart from a stored zero.
    return myObject.optLong(key, 0L);
  }

  public int getInt(String key) {
    // As in getLong, a missing or unconvertible value reads as 0.
    return myObject.optInt(key, 0);
  }

  public boolean getBoolean(String key) {
    // A missing key reads as false.
    return myObject.optBoolean(key);
  }

  @NotNull
  public List<Long> getLongList(@Nullable String key) {
    return getList(key, LONG_ARRAY_EXTRACTOR);
  }

  @NotNull
  public List<String> getStringList(@Nullable String key) {
    return getList(key, STRING_ARRAY_EXTRACTOR);
  }

  @NotNull
  public List<Object> getRawObjectList(@Nullable String key) {
    return getList(key, RAW_OBJECT_ARRAY_EXTRACTOR);
  }

  @NotNull
  public List<MapObject> getObjectList(@Nullable String key) {
    return getList(key, MAP_OBJECT_ARRAY_EXTRACTOR);

  }

  @NotNull
  public <T> List<T> getList(@Nullable String key, java.util.function.BiFunction<JSONArray, Integer, T> extractor) {
    // The method reference adapts the java.util.function form to the Function2 overload below.
    return getList(key, (Function2<JSONArray, Integer, T>) extractor::apply);
  }

  public <T> List<T> getList(@Nullable String key, Function2<JSONArray, Integer, T> extractor) {
    // A null key yields an empty list rather than a failure.
    if (key == null)
      return Collections.emptyList();
    Object obj = myObject.opt(key);
    JSONArray array;
    if (obj instanceof JSONArray) {
      array = ((JSONArray) obj);
    } else if (obj instanceof Collection) {
      array = new JSONArray((Collection) obj);
    } else
      array = null;

    return transform(array, extractor);
  }

  public Map<String, Object> asImmutableMap() {
    // Created lazily without synchronization. The view reads myObject directly rather than a copy.
    if (myMapView == null)
      myMapView = new MapView();
    return myMapView;
  }

  public String toString() {
    return myObject.toString();
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing classes means a subclass instance never equals a plain MapObject with the same
    // content.
    if (o == null || getClass() != o.getClass()) return false;

    MapObject mapObject = (MapObject) o;

    // equals and hashCode both delegate to myObject, which keeps them consistent.
    if (!myObject.equals(mapObject.myObject)) return false;

    return true;
  }

  public int hashCode() {
    return myObject.hashCode();
  }


  /**
   * get, containsKey, size and isEmpty read myObject directly rather than scanning entrySet as
   * AbstractMap would. put is left to AbstractMap, which throws UnsupportedOperationException.
   */
  private class MapView extends AbstractMap<String, Object> {
    private SetView mySetView;

    @NotNull
    public Set<Entry<String, Object>> entrySet() {
      if (mySetView == null)
        mySetView = new SetView();
      return mySetView;
    }

    @Override
    public Object get(Object key) {
      // A non-String key throws ClassCastException instead of returning null.
      return myObject.opt((String) key);
    }

    @Override
    public boolean containsKey(Object key) {
      // A non-String key throws ClassCastException here as well.
      return myObject.has((String) key);
    }

    @Override
    public int size() {
      return myObject.length();
    }

    @Override
    public boolean isEmpty() {
      return myObject.length() == 0;
    }
  }


  private class SetView extends AbstractSet<Map.Entry<String, Object>> {
    @NotNull
    public Iterator<Map.Entry<String, Object>> iterator() {
      return new SetIterator();
    }

    public int size() {
      return myObject.length();
    }

    private class SetIterator implements Iterator<Map.Entry<String, Object>> {
      private final Iterator<String> keysIt;

      public SetIterator() {
        keysIt = myObject.keys();
      }

      public boolean hasNext() {
        return keysIt.hasNext();
      }

      public Map.Entry<String, Object> next() {
        String key = keysIt.next();
        // The value is read when the entry is produced, so each entry reflects myObject at that
        // moment.
        Object value = myObject.opt(key);
        // Entries are immutable and remove() throws, so the view cannot modify myObject.
        return new AbstractMap.SimpleImmutableEntry<String, Object>(key, value);
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    }
  }
}
