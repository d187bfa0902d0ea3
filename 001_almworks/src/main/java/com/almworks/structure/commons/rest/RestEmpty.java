/*
 * Placeholder REST body whose single flag is always true.
 */
package com.almworks.structure.commons.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestEmpty {
  /**
   * Shared instance, possible because it has no mutable state.
   */
  public static final RestEmpty EMPTY = new RestEmpty();

  @XmlElement
  public final boolean empty = true;

  @Override
  public String toString() {
    return "{empty}";
  }
}
