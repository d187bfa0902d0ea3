package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** An item as the client shows it: its id, a description and a link to it. */
@XmlRootElement
public class RestItemDescription {
  @XmlElement
  public String itemId;

  @XmlElement
  public String description;

  @XmlElement
  public String url;

  /**
   * Kept for the binding, which creates the object and then sets its fields.
   */
  public RestItemDescription() {
  }

  public RestItemDescription(String itemId, String description, String url) {
    this.itemId = itemId;
    this.description = description;
    this.url = url;
  }
}
