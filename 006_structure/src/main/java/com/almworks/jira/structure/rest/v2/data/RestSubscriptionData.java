package com.almworks.jira.structure.rest.v2.data;

/**
 * A subscription as the REST answers it: its id, its window and, when asked for, the update of its values.
 */
public class RestSubscriptionData {
  public Long id;
  public RestSubscriptionWindow window;
  /**
   * This is null unless the request asked for the values update.
   */
  public RestSubscriptionUpdate valuesUpdate;
}
