/*
 * Keeps a map of key/value objects for each id, creating an id's map on its first non-null put and
 * dropping that map once its last entry is removed.
 */
package com.almworks.jira.structure.forest.gfs;

import java.util.HashMap;
import java.util.Map;

public class ContextWithObjects<T> {
  private final Map<T, Map<Object, Object>> myObjects = new HashMap<T, Map<Object, Object>>();

  @SuppressWarnings("unchecked")
  protected <V> V getObject(T id, Object key) {
    Map<Object, Object> map = myObjects.get(id);
    return map != null ? (V) map.get(key) : null;
  }

  /**
   * A null value removes the key, and a null put for an id that has no map does nothing, so empty
   * maps are never created.
   */
  protected void putObject(T id, Object key, Object value) {
    Map<Object, Object> objects = myObjects.get(id);
    if (objects != null || value != null) {
      if (objects == null) {
        objects = new HashMap<Object, Object>();
        myObjects.put(id, objects);
      }
      if (value != null)
        objects.put(key, value);
      else {
        objects.remove(key);
        if (objects.isEmpty())
          myObjects.remove(id);
      }
    }
  }

  /**
   * Returns the live map, so changes made through it affect this context.
   */
  public Map<T, Map<Object, Object>> getObjects() {
    return myObjects;
  }

  /**
   * Replaces the whole inner map for each id that is already present.
   */
  public void putObjects(Map<T, Map<Object, Object>> objects) {
    myObjects.putAll(objects);
  }
}
