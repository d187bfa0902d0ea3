package com.almworks.jira.structure.rest.v2.data;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** A page of a list: the index of its first element, how many at most (-1: all), and the list's filters. */
@XmlRootElement
public class RestPaginationRequest {
  @XmlElement
  public int startAt;

  /**
   * -1 means all; as a primitive, an absent value stays 0, not -1.
   */
  @XmlElement
  public int maxResults;

  @XmlElement
  public Map<String, String> params;
}
