/*
 * A JAXB bean for one recorded effect: process id, affected items, undo and effect text, an error
 * flag, a timestamp and an index.
 */
package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestEffectRecord {
  @XmlElement
  public long processId;

  @XmlElement
  public List<RestItemDescription> affectedItems;

  @XmlElement
  public String undo;

  @XmlElement
  public String effect;

  @XmlElement
  public Boolean isError;

  @XmlElement
  public long timestamp;

  @XmlElement
  public int index;
}
