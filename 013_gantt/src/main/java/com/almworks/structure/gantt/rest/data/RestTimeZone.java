/*
 * Serializes a Jira time zone as its id plus a display name.
 */
package com.almworks.structure.gantt.rest.data;

import com.atlassian.jira.timezone.TimeZoneInfo;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestTimeZone {
  @XmlElement
  public String id;
  @XmlElement
  public String displayName;

  public static RestTimeZone of(TimeZoneInfo zoneInfo) {
    RestTimeZone restTimeZone = new RestTimeZone();
    restTimeZone.id = zoneInfo.getTimeZoneId();
    // Display name is the GMT offset, a space, then the city.
    restTimeZone.displayName = zoneInfo.getGMTOffset() + " " + zoneInfo.getCity();
    return restTimeZone;
  }
}
