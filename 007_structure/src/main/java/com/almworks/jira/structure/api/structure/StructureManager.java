package com.almworks.jira.structure.api.structure;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates, finds and deletes structures, with access checks by the current user's permissions.
 */
public interface StructureManager {
  void addListener(@NotNull StructureListener listener);

  void removeListener(@NotNull StructureListener listener);

  Structure getStructure(@Nullable Long structureId, @Nullable PermissionLevel requiredLevel) throws StructureException;

  List<Structure> getAllStructures(@Nullable PermissionLevel requiredLevel);

  List<Structure> getAllStructures(@Nullable PermissionLevel requiredLevel, boolean includeArchived);

  List<Structure> getArchivedStructures(@Nullable PermissionLevel requiredLevel);

  List<Structure> getStructuresOwnedBy(ApplicationUser user);

  List<Structure> getStructuresByName(String name, PermissionLevel requiredLevel);

  List<Structure> getStructuresByName(@Nullable String name, @Nullable PermissionLevel requiredLevel, boolean searchArchivedStructures);

  boolean hasNonArchivedStructuresForUser();

  boolean hasStructuresWithContentNoAccessCheck();

  Long getSingleViewableStructureId();

  List<Structure> getViewableStructuresWithIssue(@Nullable Long issueId);

  boolean isArchivedNoAccessCheck(@Nullable Long structureId);

  boolean isIssueInStructureNoAccessCheck(Long issueId, Long structureId);

  PermissionLevel getStructurePermission(Long structureId);

  PermissionLevel getStructurePermission(Long structureId, ApplicationUser user);

  boolean isAccessible(@Nullable Long structureId, @Nullable PermissionLevel requiredLevel);

  boolean isGeneratorConfigurationAllowed(@Nullable Long structureId, @Nullable ApplicationUser user);

  boolean isEffectorConfigurationAllowed(@Nullable Long structureId, @Nullable ApplicationUser user);

  boolean isEffectorExecutionAllowed(@Nullable Long structureId, @Nullable ApplicationUser user);

  Structure createStructure();

  Structure copyStructureWithoutForest(@Nullable Long structureId, @Nullable ApplicationUser newOwner, boolean copyPermissions) throws StructureException;

  void deleteStructure(@Nullable Long id) throws StructureException;

  ForestSource getForestSourceNoAccessCheck(@Nullable Long id) throws StructureException;

  boolean isStructureExistingAndNotArchived(Long structureId);

}
