/*
 * Builds a full sprints-and-versions update for a gantt by asking the provider for its sprints,
 * then for its versions, and wrapping both in one FullUpdate; nothing is kept between calls.
 */
package com.almworks.structure.gantt.services;

import com.almworks.jira.structure.agile.Sprint;
import com.almworks.structure.gantt.FixVersion;
import com.almworks.structure.gantt.gantt.Gantt;

import java.util.List;
import java.util.Set;

public class SprintAndVerionsSource {
  private final SprintsAndVersionsProvider mySprintsAndVersionsProvider;

  public SprintAndVerionsSource(SprintsAndVersionsProvider sprintsAndVersionsProvider) {
    mySprintsAndVersionsProvider = sprintsAndVersionsProvider;
  }
  /**
   * The result is always a full update rather than a delta, so each call returns the complete
   * sprint list and version set.
   */
  SprintsAndVersionsUpdate getSprintsAndVersionsUpdate(Gantt gantt){
    List<Sprint> sprints = mySprintsAndVersionsProvider.getSprints(gantt);
    Set<FixVersion> versions = mySprintsAndVersionsProvider.getVersions(gantt);

    return new SprintsAndVersionsUpdate.FullUpdate(sprints,versions);
  }
}
