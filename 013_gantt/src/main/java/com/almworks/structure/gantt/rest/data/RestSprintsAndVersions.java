/*
 * Builds REST arrays of sprints and fix versions from a full sprints-and-versions update. Each
 * item becomes a positional Object array instead of a named object, so clients must rely on
 * element order. Any other kind of update is rejected with an IllegalArgumentException.
 */
package com.almworks.structure.gantt.rest.data;

import com.almworks.jira.structure.agile.Sprint;
import com.almworks.structure.gantt.FixVersion;
import com.almworks.structure.gantt.calendar.CalendarUtils;
import com.almworks.structure.gantt.services.SprintsAndVersionsUpdate;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Transport Object for {@link SprintsAndVersionsUpdate}.
 */
public class RestSprintsAndVersions {
  public List<Object[]> sprints;

  public List<Object[]> versions;

  public static RestSprintsAndVersions of(SprintsAndVersionsUpdate sprintsAndVersions) {
    RestSprintsAndVersions result = new RestSprintsAndVersions();
    // Only FullUpdate carries complete sprint and version lists; any other subtype, and null,
    // lands in the exception branch.
    if (sprintsAndVersions instanceof SprintsAndVersionsUpdate.FullUpdate) {
      SprintsAndVersionsUpdate.FullUpdate fullUpdate = (SprintsAndVersionsUpdate.FullUpdate) sprintsAndVersions;
      result.sprints = sprintRestArrays(fullUpdate.getSprints());
      result.versions = versionRestArrays(fullUpdate.getVersions());
    } else {
      throw new IllegalArgumentException("Only full updates supported for sprints-and-versions");
    }
    return result;
  }

  private static List<Object[]> versionRestArrays(Collection<FixVersion> versions) {
    return versions.stream().map(v -> {
      // Element order is id, name, date id, project key; clients index into it by position.
      return new Object[] { v.getId(), v.getName(), CalendarUtils.toDateId(v.getDate()), v.getProjectKey() };
    }).collect(Collectors.toList());
  }

  private static List<Object[]> sprintRestArrays(List<Sprint> sprints) {
    // Element order is id, name, status, start date id, end date id.
    return sprints.stream().map(s -> {
      int startId = CalendarUtils.toDateId(s.getStartDate());
      int endId = CalendarUtils.toDateId(s.getEndDate());
      // Any state other than ACTIVE or FUTURE, including null, is reported as CLOSED.
      String status = "CLOSED";
      if (s.getState() == Sprint.State.ACTIVE) {
        status = "ACTIVE";
      }  else if(s.getState() == Sprint.State.FUTURE) {
        status = "FUTURE";
      }
      return new Object[] { s.getSprintId(), s.getName(), status, startId, endId };
    }).collect(Collectors.toList());
  }
}
