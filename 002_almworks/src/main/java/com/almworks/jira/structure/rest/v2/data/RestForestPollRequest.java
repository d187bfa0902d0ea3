package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.rest.RestVersion;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** A forest the client shows and the version of it that it has, so that changes since can be sent. */
@XmlRootElement
public class RestForestPollRequest {
  @XmlElement
  public RestForestSpec spec;

  /**
   * The version the client already has; the changes returned are those made after it.
   */
  @XmlElement
  public RestVersion version;
}
