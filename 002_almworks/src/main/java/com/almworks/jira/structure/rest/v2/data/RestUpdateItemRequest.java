package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.rest2g.data.RestExtensibleRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Changes an item's fields. The poll requests let the response carry forest and item updates.
 */
@XmlRootElement
public class RestUpdateItemRequest extends RestExtensibleRequest {
  @XmlElement
  public RestForestPollRequest forest;

  @XmlElement
  public RestItemsPollRequest items;

  /**
   * Names the item by itemId for an update; values holds the fields to change.
   */
  @XmlElement
  public RestItemSpec item;
}
