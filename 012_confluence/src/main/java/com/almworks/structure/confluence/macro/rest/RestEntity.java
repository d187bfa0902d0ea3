/*
 * A key/value pair that JAXB can serialize as a root element; create is a shortcut that builds a
 * new instance with both fields set.
 */
package com.almworks.structure.confluence.macro.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestEntity {
  @XmlElement
  public String key;
  @XmlElement
  public String value;

  public static RestEntity create(String key, String value) {
    RestEntity entity = new RestEntity();
    entity.key = key;
    entity.value = value;
    return entity;
  }
}
