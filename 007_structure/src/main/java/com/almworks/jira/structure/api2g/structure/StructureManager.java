package com.almworks.jira.structure.api2g.structure;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.event.StructureListener;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Structures as the current user may see them: look-up with a required permission level, creation, copy and
 * deletion.
 */
public interface StructureManager {
  /**
   * @throws StructureException if there is no such structure or the current user has less than the required level
   */
  @NotNull
  Structure getStructure(@Nullable Long structureId, @Nullable PermissionLevel requiredLevel) throws StructureException;

  /** Structures not archived on which the current user has at least the required level. */
  @NotNull
  List<Structure> getAllStructures(@Nullable PermissionLevel requiredLevel);

  @NotNull
  List<Structure> getAllStructures(@Nullable PermissionLevel requiredLevel, boolean includeArchived);

  @NotNull
  List<Structure> getStructuresByName(@Nullable String name, @Nullable PermissionLevel requiredLevel);

  /** Structures that hold the issue and that the current user may view. */
  @NotNull
  List<Structure> getViewableStructuresWithIssue(@Nullable Long issueId);

  /** The current user's permission level on the structure. */
  @NotNull
  PermissionLevel getStructurePermission(Long structureId);

  @NotNull
  PermissionLevel getStructurePermission(Long structureId, ApplicationUser user);

  boolean isAccessible(@Nullable Long structureId, @Nullable PermissionLevel requiredLevel);

  /** Whether the user may run generators and synchronizers of the structure. */
  boolean isAutomationAccessAllowed(@Nullable Long structureId, ApplicationUser user);

  /** A new structure, stored when {@link Structure#saveChanges()} is called. */
  @NotNull
  Structure createStructure();

  @NotNull
  Structure copyStructureWithoutForest(@Nullable Long structureId, @Nullable ApplicationUser newOwner, boolean copyPermissions)
    throws StructureException;

  void deleteStructure(@Nullable Long id) throws StructureException;

  void addListener(@NotNull StructureListener listener);

  void removeListener(@NotNull StructureListener listener);
}
