/*
 * Suggests agile board ids for a project and a user, and caches the result for each project and
 * user pair through a CachedFunction. getSuggestions builds a ProjectBoardsKey. On a cache miss,
 * load looks up the project and the user again and collects the ids of the rapid views that
 * GreenHopperIntegration returns for them. The clear methods drop all cached entries or only one
 * user's.
 */
package com.almworks.jira.structure.optionsource;

import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.RapidView;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SuggestedSprintBoardsService implements CachingComponent {
  private final GreenHopperIntegration myGreenHopperIntegration;

  private final ProjectManager myProjectManager;

  private final UserManager myUserManager;

  private final OptionSourceTools.CachedFunction<ProjectBoardsKey, Set<Long>> myCachedFunction;

  public SuggestedSprintBoardsService(GreenHopperIntegration greenHopperIntegration
          , ProjectManager projectManager, UserManager userManager, OptionSourceTools optionSourceTools) {
    myGreenHopperIntegration = greenHopperIntegration;
    myProjectManager = projectManager;
    myUserManager = userManager;

    // The loader is this service's load method, and the cache takes its names from this class.
    myCachedFunction = optionSourceTools.createCachedFunction(SuggestedSprintBoardsService.class, this::load);
  }

  @NotNull
  public Set<Long> getSuggestions(@Nullable Long projectId, @Nullable ApplicationUser user) {
    // A missing project id or user gives an empty set with no cache lookup.
    if (projectId == null || user == null)
      return Collections.emptySet();

    // An empty set is also returned when loading fails.
    return myCachedFunction.getOrDefault(new ProjectBoardsKey(projectId, user.getKey()), Collections.emptySet());
  }

  private Set<Long> load(ProjectBoardsKey key) {
    Project project = myProjectManager.getProjectObj(key.myProjectId);
    ApplicationUser user = myUserManager.getUserByKey(key.myUserKey);
    // If the project or the user no longer resolves, the result is empty.
    if (user != null && project != null) {
      List<RapidView> views = myGreenHopperIntegration.getRapidViews(user, project);
      // Collected with Collectors.toSet, so the board ids come in no set order.
      return views.stream().map(RapidView::getId).collect(Collectors.toSet());
    }
    return Collections.emptySet();
  }

  @Override
  public void clearCaches() {
    myCachedFunction.clearCaches();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // Invalidates only the entries whose key holds this user's key.
    myCachedFunction.clearCaches(key -> user.getKey().equals(key.myUserKey));
  }

  /**
   * Cache key made of a project id and a user key. equals and hashCode compare both, so the same
   * project and user map to one entry.
   */
  public static class ProjectBoardsKey {
    private final Long myProjectId;
    private final String myUserKey;

    public ProjectBoardsKey(Long projectId, String userKey) {
      myProjectId = projectId;
      myUserKey = userKey;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ProjectBoardsKey that = (ProjectBoardsKey) o;
      return Objects.equals(myProjectId, that.myProjectId) &&
              Objects.equals(myUserKey, that.myUserKey);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myProjectId, myUserKey);
    }

    @Override
    public String toString() {
      return "ProjectBoardsKey{" +
              "myProjectId=" + myProjectId +
              ", myUserKey='" + myUserKey + '\'' +
              '}';
    }
  }

}
