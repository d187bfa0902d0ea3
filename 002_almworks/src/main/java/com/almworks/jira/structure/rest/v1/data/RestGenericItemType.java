package com.almworks.jira.structure.rest.v1.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An item type that another plug-in adds: its module key, its title, the title of the action that
 * creates one, and its place in the list (lower weights first).
 */
@XmlRootElement
public class RestGenericItemType {
  @XmlElement
  public String key;

  @XmlElement
  public String title;

  @XmlElement
  public String newItemTitle;

  @XmlElement
  public int weight;

  /**
   * The no-argument constructor lets the JSON binding create the object before it fills the public
   * fields.
   */
  public RestGenericItemType() {
  }

  public RestGenericItemType(String key, String title, String newItemTitle, int weight) {
    this.key = key;
    this.title = title;
    this.newItemTitle = newItemTitle;
    this.weight = weight;
  }
}
