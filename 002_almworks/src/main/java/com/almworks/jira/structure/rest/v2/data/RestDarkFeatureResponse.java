/*
 * A dark feature entry returned to clients: its key, its value and whether it can be removed.
 */
package com.almworks.jira.structure.rest.v2.data;

public class RestDarkFeatureResponse {
  public String key;
  public String value;
  public boolean removable;

  public RestDarkFeatureResponse(String key, String value, boolean removable) {
    this.key = key;
    this.value = value;
    this.removable = removable;
  }
}
