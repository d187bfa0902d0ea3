/*
 * Reads the sprints and dated fix versions that a gantt's sprint and version settings point to.
 * getSprints resolves the configured board for the current Structure user through the agile
 * integration and lists that board's sprints. getVersions walks the configured project ids and
 * keeps only unarchived versions that have a release date, turning each into a FixVersion with the
 * zone provider. Both methods are package-private and keep no state of their own.
 */
package com.almworks.structure.gantt.services;

import com.almworks.jira.structure.agile.GreenHopperIntegration;
import com.almworks.jira.structure.agile.Sprint;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.structure.gantt.FixVersion;
import com.almworks.structure.gantt.config.ZoneProvider;
import com.almworks.structure.gantt.gantt.Gantt;
import com.almworks.structure.gantt.gantt.SprintsSettings;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SprintsAndVersionsProvider {

  private final static Logger logger = LoggerFactory.getLogger(SprintsAndVersionsProvider.class);
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final ProjectManager myProjectManager;
  private final ZoneProvider myZoneProvider;


  public SprintsAndVersionsProvider(GreenHopperIntegration greenHopperIntegration, ProjectManager projectManager, ZoneProvider zoneProvider) {
    myGreenHopperIntegration = greenHopperIntegration;
    myProjectManager = projectManager;
    myZoneProvider = zoneProvider;
  }

  @NotNull
  List<Sprint> getSprints(Gantt gantt) {
    ApplicationUser user = StructureAuth.getUser();
    SprintsSettings sprintsSettings = gantt.getSprintsAndVersionsSettings().getSprints();
    long boardId = sprintsSettings.getBoardId();

    // A board id of 0 means no board is configured, so no agile calls are made and an empty list
    // is returned.
    if(boardId == 0){
      return Collections.emptyList();
    }

    Object rapidView = myGreenHopperIntegration.getRapidView(user, boardId);
    List<Sprint> sprints = myGreenHopperIntegration.getSprintServicesWrapper().getSprints(user, rapidView);
    return sprints;
  }

  @NotNull
  Set<FixVersion> getVersions(Gantt gantt) {
    return gantt.getSprintsAndVersionsSettings().getProjectIdsForVersions().stream().flatMap(id->{
      try {
        Project project = myProjectManager.getProjectObj(id);
        // A project id that resolves to no project is skipped, not treated as an error.
        if (project == null) {
          return Stream.empty();
        }
        return project.getVersions().stream().filter(v->!v.isArchived()).filter(v->v.getReleaseDate() != null).map(v-> FixVersion.of(v,myZoneProvider));
      } catch (DataAccessException e) {
        // A data access failure for one project is logged, and that project adds nothing, while
        // the other projects still load.
        logger.warn("Cannot get project",e);
      }
      return Stream.empty();
    }).collect(Collectors.toSet());
  }
}
