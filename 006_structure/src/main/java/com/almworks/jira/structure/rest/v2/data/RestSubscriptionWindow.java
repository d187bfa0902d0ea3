package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.rest.RestForestSpec;

import java.util.List;

/**
 * What a subscription watches: the forest, the attributes, and the rows whose values it loads.
 */
public class RestSubscriptionWindow {
  public RestForestSpec forestSpec;
  public List<RestAttributeSpec> attributes;
  /**
   * Values are loaded only for these row ids, not for the whole forest.
   */
  public List<Long> rows;
}
