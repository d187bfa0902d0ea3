/*
 * JAXB response listing associated structures plus the associatedDefault flag.
 */
package com.almworks.jira.structure.rest.data;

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
