/*
 * Serves as a reply body that holds only empty=true. EMPTY is one shared instance, since the
 * object holds no per-call state.
 */
package com.almworks.jira.structure.rest.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestEmpty {
  @XmlElement
  public final boolean empty = true;

  public static final RestEmpty EMPTY = new RestEmpty();

  public String toString() {
    return "{empty}";
  }
}
