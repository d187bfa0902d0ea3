package com.almworks.jira.structure.api.util;

import com.atlassian.jira.util.json.JSONObject;

import java.util.Map;

/**
 * A JSON-like map read with typed getters: the same as {@link com.almworks.jira.structure.util.MapObject}, under the
 * name that the current API uses.
 */
public class MapObject extends com.almworks.jira.structure.util.MapObject {
  public MapObject(JSONObject object) {
    super(object);
  }

  public MapObject(Map<String, Object> map) {
    super(map);
  }
}
