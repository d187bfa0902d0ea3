/*
 * Key/value pair sent in settings responses, used for application links (id and name) and for the
 * lists copied from Jira's reply.
 */
package com.almworks.structure.confluence.macro.web;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestEntity {
  @XmlElement
  public String key;
  @XmlElement
  public String value;

  /**
   * Factory that sets both public fields.
   */
  public static RestEntity create(String key, String value) {
    RestEntity entity = new RestEntity();
    entity.key = key;
    entity.value = value;
    return entity;
  }
}
