/*
 * Contract for the plugin's global settings. It covers which projects Structure is enabled for,
 * who may use structures and who may create them, a default structure per project, and UI settings
 * per user and project. Several setters take raw strings while the matching getters return parsed
 * objects, so implementations must convert between the two.
 */
package com.almworks.jira.structure.api;

import com.almworks.jira.structure.api.settings.UISettings;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.query.Query;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StructureConfiguration {
  boolean isEnabledForAllProjects();

  @NotNull
  List<Project> getPickedProjects();

  @NotNull
  List<Project> getCurrentlyEnabledProjects();

  /**
   * Accepts null, so callers need not check the project first.
   */
  boolean isProjectEnabled(@Nullable Project project);

  boolean isEnabledForAnyone();

  @NotNull List<PermissionSubject> getEnabledPermissionSubjects();

  boolean isCreateEnabledForAnyone();

  @NotNull List<PermissionSubject> getCreatorPermissionSubjects();

  void setEnabledForAllProjects(boolean value);

  void setPickedProjectKeys(@Nullable String projectKeys);

  void setEnabledForAnyone(boolean value);

  /**
   * Takes the subjects as one encoded string, whereas getEnabledPermissionSubjects returns them as
   * PermissionSubject objects; setCreatorPermissionSubjectsEncoded pairs with
   * getCreatorPermissionSubjects the same way.
   */
  void setEnabledPermissionSubjectsEncoded(@Nullable String subjectsEncoded);

  void setCreateEnabledForAnyone(boolean value);

  void setCreatorPermissionSubjectsEncoded(@Nullable String subjectsEncoded);

  /**
   * Accepts a null builder but is declared to return a non-null one.
   */
  @NotNull
  JqlClauseBuilder addConfigurationScopeClause(@Nullable JqlClauseBuilder clauseBuilder);

  @Nullable
  Query getConfigurationScopeQuery();

  boolean isStructureAvailable(@Nullable User user);

  boolean isStructureCreationAllowed(@Nullable User user);


  /**
   * Returns a primitive long, so an absent default cannot come back as null, while
   * setDefaultStructureId accepts a null Long.
   */
  long getDefaultStructureId(@Nullable Project project);

  void setDefaultStructureId(@Nullable Project project, @Nullable Long defaultStructureId);

  boolean isDefaultStructureSetForProject(@NotNull Project project);

  @NotNull
  UISettings getUISettings(@Nullable User user, @Nullable Project project);

  void setUISettings(@Nullable User user, @Nullable Project project, @NotNull UISettings settings);

  void clearUISettings(@Nullable User user, @Nullable Project project);
}
