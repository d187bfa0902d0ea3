package com.almworks.jira.structure.rest2g.data;

import com.almworks.jira.structure.rest.v2.data.RestForestPollRequest;
import com.almworks.jira.structure.rest.v2.data.RestItemsPollRequest;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** The forests the client shows, each at the version it has, and the version of items it has. */
@XmlRootElement
public class RestPollRequest extends RestExtensibleRequest {
  /**
   * Each entry names a forest with the version the client has; its changes come back in
   * forestUpdates.
   */
  @XmlElement
  public List<RestForestPollRequest> forests;

  @XmlElement
  public RestItemsPollRequest items;
}
