/*
 * A request body naming a dark feature key and a value.
 */
package com.almworks.jira.structure.rest.v2.data;

public class RestDarkFeatureRequest {
  public String key;
  public String value;
}
