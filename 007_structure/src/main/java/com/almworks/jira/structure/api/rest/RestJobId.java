package com.almworks.jira.structure.api.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB needs the public no-arg constructor; RestValueRequest extends this class.
 */
@XmlRootElement
public class RestJobId {
  /**
   * Boxed Long, so a job id absent from the input stays null rather than becoming 0.
   */
  @XmlElement
  public Long jobId;

  public RestJobId() {
  }
}
