/*
 * JAXB view of a time zone's ID and its current offset in milliseconds.
 */
package com.almworks.jira.structure.rest.data;

import java.util.TimeZone;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestTimeZone {
  @XmlElement
  public String name;
  @XmlElement
  public int offset;

  public RestTimeZone() {
  }

  public RestTimeZone(TimeZone zone) {
    this.name = zone.getID();
    // The offset is taken at the current instant, so daylight time counts, and is negated: a zone
    // two hours ahead of UTC gives -7200000.
    this.offset = -zone.getOffset(System.currentTimeMillis());
  }
}
