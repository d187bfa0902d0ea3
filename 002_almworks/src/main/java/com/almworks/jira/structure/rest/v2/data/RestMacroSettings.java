package com.almworks.jira.structure.rest.v2.data;

import java.util.ArrayList;
import java.util.List;

/**
 * What the wiki's structure macro offers to choose from: the structures and views the user may see and the user's
 * favourite saved filters, each as a key (the id) and a value (the name); or an error text. The macro checks that the
 * plug-in is installed by structureInstalled.
 */
public class RestMacroSettings {
  public List<Entity> structures = new ArrayList<>();
  public List<Entity> views = new ArrayList<>();
  public List<Entity> savedfilters = new ArrayList<>();
  public String error;
  /**
   * True by default, so any answer from this plug-in tells the macro that it is installed.
   */
  public Boolean structureInstalled = true;

  public static class Entity {
    public String key;
    public String value;

    public static Entity create(Object key, String value) {
      Entity entity = new Entity();
      // String.valueOf turns a numeric id into text; a null key becomes the string "null".
      entity.key = String.valueOf(key);
      entity.value = value;
      return entity;
    }
  }
}
