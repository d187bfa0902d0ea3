/*
 * Declares permission queries keyed by a possibly null user: the level for a structure or view,
 * issue creation, and a single viewable structure id.
 */
package com.almworks.jira.structure.permissions;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.structure.ImmutableStructureBean;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PermissionsAccessor {
  /**
   * Structure and user may each be null, but a level must always be returned; the accessor
   * argument is required.
   */
  @NotNull
  PermissionLevel getPermissionLevel(@Nullable ImmutableStructureBean structure, @Nullable ApplicationUser user,
    @NotNull PermissionsStructureAccessor accessor);

  boolean isCreateIssueAllowedInEnabledProject(@Nullable ApplicationUser user);

  /**
   * The result may be null.
   */
  @Nullable
  Long getSingleViewableStructureId(@Nullable ApplicationUser user, @NotNull PermissionsStructureAccessor accessor);

  @NotNull
  PermissionLevel getViewPermissionLevel(@Nullable StructureViewBean view, @Nullable ApplicationUser user);

  void clearPermissions();
}
