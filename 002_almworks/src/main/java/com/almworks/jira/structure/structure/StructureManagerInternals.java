package com.almworks.jira.structure.structure;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.structure.StructureManager;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The structure manager as the plug-in's own components see it: the API's manager and the checks that the plug-in
 * runs before it stores what a user entered.
 */
public interface StructureManagerInternals extends StructureManager {
  /**
   * Checks permission rules before they are stored for a structure (or for a new one, when the id is null): each
   * rule must be valid, and rules that apply another structure's permissions must not form a cycle.
   * @throws StructureException with the first problem found
   */
  void validatePermissions(@Nullable Long entityId, @NotNull List<PermissionRule> permissions) throws StructureException;
}
