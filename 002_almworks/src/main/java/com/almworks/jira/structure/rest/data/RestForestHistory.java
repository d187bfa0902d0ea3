/*
 * Collects forest versions into a history list, adding them one at a time.
 */
package com.almworks.jira.structure.rest.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestForestHistory {
  @XmlElement
  public List<RestForestVersion> versions;

  /**
   * The list is created on the first add, so a history with no versions keeps versions null rather
   * than an empty list.
   */
  public void addVersion(RestForestVersion version) {
    if (versions == null)
      versions = new ArrayList<RestForestVersion>();
    versions.add(version);
  }
}
