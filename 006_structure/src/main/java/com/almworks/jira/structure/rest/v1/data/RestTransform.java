/*
 * Carries one transform in a REST request: the module, its parameters as a map, and the key and
 * quick flag inherited from RestTransformItem.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;

/**
 * Rest API representation of a single transform
 */
@JsonDeserialize
public final class RestTransform extends RestTransformItem {
  public String module;
  public Map<String, Object> params;

  @Override
  public String toString() {
    return "RestTransform{" +
      ", module='" + module + '\'' +
      ", key='" + key + '\'' +
      ", params=" + params +
      ", quick=" + quick +
      '}';
  }
}
