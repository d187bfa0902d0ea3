/*
 * Plain key/value pair used for every option list in the settings payloads.
 */
package com.almworks.structure.confluence.macro.rest.data;

public class RestEntity {
  public String key;
  public String value;

  public static RestEntity create(String key, String value) {
    RestEntity entity = new RestEntity();
    entity.key = key;
    entity.value = value;
    return entity;
  }

}
