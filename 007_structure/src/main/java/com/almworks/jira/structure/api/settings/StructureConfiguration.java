package com.almworks.jira.structure.api.settings;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.permissions.StructureAppPermission;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plugin-wide configuration: the projects Structure is enabled for, plugin permissions, default
 * structures, panel settings and attribute sensitivity.
 */
public interface StructureConfiguration {
  boolean isEnabledForAllProjects();

  void setEnabledForAllProjects(boolean enabled);

  /**
   * @return ids of the projects picked by the administrator (used unless enabled for all projects)
   */
  @NotNull
  LongList getPickedProjectIds();

  @NotNull
  List<Project> getPickedProjects();

  /**
   * @param idList comma-separated project ids
   */
  void setPickedProjectIds(@Nullable String idList);

  /** The picked projects by their ids, stored as the comma-separated list. */
  default void setPickedProjectIds(@NotNull Collection<Long> ids) {
    // E.g. ids 10, 20 and 30 become "10,20,30", with no spaces.
    setPickedProjectIds(ids.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(",")));
  }

  @NotNull
  List<Project> getCurrentlyEnabledProjects();

  boolean isProjectEnabled(@Nullable Project project);

  boolean isAllowedForAnyone(@NotNull StructureAppPermission permission);

  @NotNull
  List<PermissionSubject> getPermissionSubjects(@NotNull StructureAppPermission permission);

  void setAllowedForAnyone(@NotNull StructureAppPermission permission, boolean allowed);

  /**
   * @param subjects comma-separated encoded {@link PermissionSubject}s
   */
  void setPermissionSubjectsEncoded(@NotNull StructureAppPermission permission, @Nullable String subjects);

  void setPermissionSubjects(@NotNull StructureAppPermission permission, @NotNull Collection<PermissionSubject> subjects);

  boolean isAllowed(@NotNull StructureAppPermission permission, @Nullable ApplicationUser user);

  /**
   * @return query that selects issues from the projects Structure is enabled for
   */
  @NotNull
  Query getConfigurationScopeQuery();

  @NotNull
  JqlClauseBuilder addConfigurationScopeClause(@NotNull JqlClauseBuilder builder);

  boolean isStructureAvailable(@Nullable ApplicationUser user);

  /**
   * @return the default structure for the project, or the system default for null project
   */
  long getDefaultStructureId(@Nullable Project project);

  void setDefaultStructureId(@Nullable Project project, @Nullable Long structureId);

  boolean isDefaultStructureSetForProject(@NotNull Project project);

  /**
   * @return panel settings for the user and project, the narrower scope overriding the wider one
   */
  @NotNull
  UISettings getUISettings(@Nullable ApplicationUser user, @Nullable Project project);

  void setUISettings(@Nullable ApplicationUser user, @Nullable Project project, @NotNull UISettings settings);

  void clearUISettings(@Nullable ApplicationUser user, @Nullable Project project);

  @NotNull
  AttributeSensitivitySettings getAttributeSensitivitySettings();

  void setAttributeSensitivitySettings(@NotNull AttributeSensitivitySettings settings);
}
