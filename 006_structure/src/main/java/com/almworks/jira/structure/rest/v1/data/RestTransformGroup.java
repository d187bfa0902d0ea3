/*
 * Carries a group of transforms. An item whose key equals KEY is deserialized into this class
 * instead of a single RestTransform.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize
public final class RestTransformGroup extends RestTransformItem {
  public static final String KEY = "group";
  public List<RestTransform> transforms;

  @Override
  public String toString() {
    return "RestTransformGroup{" +
      "transforms=" + transforms +
      ", key='" + key + '\'' +
      ", quick=" + quick +
      '}';
  }
}
