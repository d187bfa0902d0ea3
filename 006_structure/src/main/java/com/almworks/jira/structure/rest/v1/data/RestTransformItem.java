package com.almworks.jira.structure.rest.v1.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A quick transformation of a structure as the client stores it: a single transform or a group of them, told apart
 * by "key" (see {@link RestTransformItemDeserializer}). Ids are unique among all items and the transforms in groups.
 */
@JsonDeserialize(using = RestTransformItemDeserializer.class)
public abstract class RestTransformItem {
  public String id;
  /**
   * The deserializer reads this field to pick between a single transform and a group.
   */
  public String key;
  public boolean quick;

  public String getId() {
    return id;
  }
}
