/*
 * Contract for getting a user's access level on structures and views, create-issue rights in
 * enabled projects and the single viewable structure id, and for dropping cached permissions;
 * PermissionsCache implements it on top of PermissionCalculator.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.services2g.ImmutableStructureBean;
import com.almworks.jira.structure.services2g.PermissionsStructureAccessor;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PermissionsAccessor {
  @NotNull
  PermissionLevel getPermissionLevel(@Nullable ImmutableStructureBean structure, ApplicationUser user, @NotNull PermissionsStructureAccessor accessor);

  boolean isCreateIssueAllowedInEnabledProject(@Nullable ApplicationUser user);

  /**
   * In PermissionsCache, null means there is no single viewable structure.
   */
  @Nullable Long getSingleViewableStructureId(ApplicationUser user, PermissionsStructureAccessor accessor);

  @NotNull
  PermissionLevel getViewPermissionLevel(StructureViewBean view, ApplicationUser user);

  void clearPermissions();
}
