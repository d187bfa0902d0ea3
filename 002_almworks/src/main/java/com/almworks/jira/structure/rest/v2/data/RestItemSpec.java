package com.almworks.jira.structure.rest.v2.data;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** An item to create (its type and field values) or to update (its id and field values). */
@XmlRootElement
public class RestItemSpec {
  /**
   * Set to create an item; itemId is set instead to update one.
   */
  @XmlElement
  public String type;

  @XmlElement
  public String itemId;

  @XmlElement
  public Map<String, Object> values;
}
