package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.rest.data.RestStructure;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Structures for the structure selection popups: id lists by section (recent, favorites, defaults and, with an anchor
 * issue, those containing it), each section at most two entries longer than maxItems, and the details of every listed
 * structure once in structures. The totals count a section before it is cut.
 */
@XmlRootElement
public class RestStructureList {
  @XmlElement
  public List<Long> recent;
  @XmlElement
  public List<Long> favorites;
  @XmlElement
  public Integer totalFavorites;
  @XmlElement
  public List<Long> defaults;
  @XmlElement
  public Long anchorIssue;
  @XmlElement
  public List<Long> containingAnchor;
  @XmlElement
  public Integer totalContainingAnchor;
  @XmlElement
  public Integer maxItems;
  @XmlElement
  public List<RestStructure> structures;

  @Override
  public String toString() {
    return "RestStructureList{" +
      "recent=" + recent +
      ", favorites=" + favorites +
      ", totalFavorites=" + totalFavorites +
      ", defaults=" + defaults +
      ", anchorIssue=" + anchorIssue +
      ", containingAnchor=" + containingAnchor +
      ", totalContainingAnchor=" + totalContainingAnchor +
      ", maxItems=" + maxItems +
      ", structures=" + structures +
      '}';
  }
}
