/*
 * Carries lists of structure ids (withIssue, recent, favorites, defaults), a list of full
 * RestStructure entries, an optional issue id, and counts together with maxItems. All fields are
 * nullable boxed types, so any of them can be left unset and omitted.
 */
package com.almworks.jira.structure.rest.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestStructureList {
  @XmlElement
  public Long issue;
  @XmlElement
  public List<Long> withIssue;
  @XmlElement
  public Integer withIssueCount;
  @XmlElement
  public List<Long> recent;
  @XmlElement
  public List<Long> favorites;
  @XmlElement
  public Integer favoriteCount;
  @XmlElement
  public List<Long> defaults;
  @XmlElement
  public List<RestStructure> structures;
  @XmlElement
  public Integer maxItems;

  /**
   * toString labels the favorites list as "favorite".
   */
  @Override
  public String toString() {
    return "RestStructureList{" +
      "issue=" + issue +
      ", withIssue=" + withIssue +
      ", withIssueCount=" + withIssueCount +
      ", recent=" + recent +
      ", favorite=" + favorites +
      ", favoriteCount=" + favoriteCount +
      ", defaults=" + defaults +
      ", structures=" + structures +
      ", maxItems=" + maxItems +
      '}';
  }
}
