/*
 * Gathers the fix versions for a Gantt from each project id listed in its sprint and version
 * settings. Each id is resolved through the project manager, and only that project's non-archived
 * versions with a release date are kept. Each kept version becomes a FixVersion whose release date
 * is a calendar day in the system zone. Results from all projects are merged into one set.
 */
package com.almworks.structure.gantt.services;

import com.almworks.structure.gantt.FixVersion;
import com.almworks.structure.gantt.config.ZoneProvider;
import com.almworks.structure.gantt.gantt.Gantt;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;

import java.time.LocalDate;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixVersionsProviderImpl implements FixVersionsProvider {
  private static final Logger logger = LoggerFactory.getLogger(FixVersionsProviderImpl.class);

  private final ProjectManager myProjectManager;
  private final ZoneProvider myZoneProvider;

  public FixVersionsProviderImpl(@NotNull ProjectManager projectManager, @NotNull ZoneProvider zoneProvider) {
    myProjectManager = projectManager;
    myZoneProvider = zoneProvider;
  }

  @Override
  @NotNull
  public Set<FixVersion> getVersions(Gantt gantt) {
    return gantt.getSprintsAndVersionsSettings().getProjectIdsForVersions().stream()
      .flatMap(id -> {
        // A DataAccessException for one project is logged, and that project adds nothing, so
        // versions from the remaining projects are still collected.
        try {
          Project project = myProjectManager.getProjectObj(id);
          // Ids with no matching project are skipped.
          if (project == null) {
            return Stream.empty();
          }
          return project.getVersions().stream()
            .filter(v -> !v.isArchived() && v.getReleaseDate() != null)
            .map(v -> createFixVersion(v, myZoneProvider));
        } catch (DataAccessException e) {
          logger.warn("Cannot get project", e);
          return Stream.empty();
        }
      })
      .collect(Collectors.toSet());
  }

  @Nullable
  private static FixVersion createFixVersion(Version version, ZoneProvider zoneProvider) {
    Date releaseDate = version.getReleaseDate();
    // Returns null when the version id or release date is absent.
    if (version.getId() == null || releaseDate == null) {
      return null;
    }
    // Takes the day in the system zone, so an instant of 23:30 UTC becomes the next day in a zone
    // one hour ahead of UTC.
    LocalDate date = releaseDate.toInstant().atZone(zoneProvider.getSystemZone()).toLocalDate();
    return new FixVersion(
      version.getId(), version.getName(), date, version.getProject().getKey(), version.getProjectId());
  }
}
