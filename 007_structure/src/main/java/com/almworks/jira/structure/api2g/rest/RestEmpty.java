/*
 * Shared JAXB body whose only field, empty, is always true; noContent() sends it with status 200.
 */
package com.almworks.jira.structure.api2g.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestEmpty {
  public static final RestEmpty EMPTY = new RestEmpty();
  @XmlElement public final boolean empty = true;

  public String toString() {
    return "{empty}";
  }
}
