/*
 * Change request carrying a list of gantt changes with the zone id and version they apply to, plus
 * the job id fields inherited from RestJobId.
 */
package com.almworks.structure.gantt.rest.data.change;

import com.almworks.jira.structure.api.rest.RestJobId;
import com.almworks.jira.structure.api.rest.RestVersion;

import java.util.List;

public class GanttChangeRequest extends RestJobId {
  public String zoneId;
  public List<GanttChangeDto> changes;
  public RestVersion version;
}
