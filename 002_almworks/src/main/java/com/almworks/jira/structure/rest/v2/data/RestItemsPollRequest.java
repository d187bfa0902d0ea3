package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestVersion;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** The version of items the client has, so that item changes since can be sent. */
@XmlRootElement
public class RestItemsPollRequest {
  /**
   * Sent alongside a forest poll in update and undo requests.
   */
  @XmlElement
  public RestVersion version;
}
