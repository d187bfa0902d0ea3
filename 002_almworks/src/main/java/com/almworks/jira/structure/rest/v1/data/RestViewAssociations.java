/*
 * Carries a list of RestStructure entries in associatedStructures and a Boolean associatedDefault.
 * There is no logic, so both stay null unless set.
 */
package com.almworks.jira.structure.rest.v1.data;

import com.almworks.structure.commons.rest.data.RestStructure;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestViewAssociations {
  @XmlElement
  public List<RestStructure> associatedStructures;

  @XmlElement
  public Boolean associatedDefault;
}
