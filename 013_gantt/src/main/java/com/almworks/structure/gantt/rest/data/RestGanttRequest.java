/*
 * Request payload naming a structure, an optional gantt id, a zone id and a version.
 */
package com.almworks.structure.gantt.rest.data;

import com.almworks.jira.structure.api.rest.RestVersion;

public class RestGanttRequest {
  public long structureId;
  public Long ganttId;
  public String zoneId;
  public RestVersion version;
}
