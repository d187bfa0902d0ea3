package com.almworks.structure.gantt.services;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.structure.gantt.rest.data.config.GanttPermissionLevel;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

/**
 * The current user's access to gantts and the features of the add-on.
 */
public interface PermissionService {
  /**
   * The current user's permission on the structure, as the Gantt shows it.
   */
  @NotNull
  GanttPermissionLevel getPermissionLevel(long structureId);

  /**
   * The add-on features the current user may use.
   */
  @NotNull
  EnumSet<UserPermission> getUserPermissions();

  /**
   * Whether the current user has the permission on the structure of the gantt.
   */
  boolean isStructureAccessible(long ganttId, @NotNull PermissionLevel permission);

  @NotNull
  User getUser();
}
