package com.almworks.jira.structure.rest.v1.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A structure's forest versions, newest first, with the item types their items refer to.
 */
@XmlRootElement
public class RestForestHistory {
  /**
   * Starts empty, so no versions gives an empty list, not null; addVersion appends in call order,
   * so callers add the newest first.
   */
  @XmlElement
  public List<RestForestVersion> versions = new ArrayList<>();

  @XmlElement
  public Map<String, String> itemTypes;

  public void addVersion(RestForestVersion version) {
    versions.add(version);
  }
}
