/*
 * Main service contract for structures. It finds and lists structures under a user's permission;
 * it creates, copies and deletes them; and it reads or changes their forests. Most reads take the
 * user and a required PermissionLevel, and lookups by id also take a mustExist flag. Forest
 * changes go through updateForest with a ForestTransaction, and StructureListener objects can be
 * added and removed.
 */
package com.almworks.jira.structure.api;

import com.almworks.integers.IntList;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.event.StructureListener;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestTransaction;
import com.almworks.jira.structure.api.forest.ForestUpdate;
import com.atlassian.crowd.embedded.api.User;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StructureManager {
  /**
   * Declared non-null, so it never returns null; problems are reported through StructureException.
   */
  @NotNull Structure getStructure(@Nullable Long id, @Nullable User user, @Nullable PermissionLevel requiredPermission, boolean mustExist) throws StructureException;

  @NotNull List<Structure> getAllStructures(@Nullable User user, @Nullable PermissionLevel requiredPermission, boolean includeAll);

  @NotNull List<Structure> getStructuresByName(@Nullable String name, @Nullable User user, @Nullable PermissionLevel requiredPermission, boolean includeAll);

  @NotNull List<Structure> getStructuresWithIssue(@Nullable Long issueId, @Nullable User user, @Nullable PermissionLevel requiredPermission, boolean includeAll);

  @NotNull List<Structure> getRecentlyUpdatedStructures(@Nullable User user, @Nullable PermissionLevel requiredPermission, int count);

  boolean hasStructuresForUser(@Nullable User user, @Nullable PermissionLevel requiredPermission);

  @Nullable Long getSingleViewableStructureId(@Nullable User user);

  boolean hasStructuresWithIssues();

  boolean isIssueInStructure(@Nullable Long structureId, @Nullable Long issueId);

  /**
   * Takes a list of issue ids and returns an int, not a boolean.
   */
  int indexOfIssueInAnyStructure(@Nullable LongList issueIds);

  /**
   * Unlike getStructure, this declares no exception, and its parameters carry no nullability
   * annotations.
   */
  @NotNull PermissionLevel getStructurePermission(Long id, User user);

  /**
   * Takes the same arguments as getStructure but returns a boolean and declares no exception.
   */
  boolean isAccessible(@Nullable Long id, @Nullable User user, @Nullable PermissionLevel requiredPermission, boolean mustExist);

  @NotNull Structure createStructure();

  /**
   * Takes both the requesting user and a separate new owner, plus flags that choose whether the
   * permissions and the forest are copied.
   */
  @NotNull Structure copyStructure(@Nullable Long id, @Nullable User requestingUser, boolean copyPermissions,
    @Nullable User newOwner, boolean copyForest) throws StructureException;

  void deleteStructure(@Nullable Long id, @Nullable User requestingUser, boolean notifyIfNotExists) throws StructureException;

  void deleteAllStructures(@Nullable User requestingUser) throws StructureException;

  @NotNull ForestUpdate getForestUpdate(@Nullable Long structureId, @Nullable Long fromVersion, @Nullable Long toVersion, @Nullable User user, boolean mustExist) throws StructureException;

  @NotNull Forest getForest(@Nullable Long structureId, @Nullable User user, boolean mustExist) throws StructureException;

  /**
   * Returns a primitive long and declares no exception, even though it takes mustExist.
   */
  long getForestVersion(@Nullable Long structureId, @Nullable User user, boolean mustExist);

  /**
   * Unlike the other forest reads, this takes no user.
   */
  @NotNull LongList getIssuePathIgnorePermissions(@Nullable Long structureId, @Nullable Long issueId);

  <T> T updateForest(@Nullable User user, boolean mustExist, @Nullable ForestTransaction<T> transaction) throws StructureException;

  void addListener(@Nullable StructureListener listener);

  void removeListener(@Nullable StructureListener listener);

  @NotNull Forest createForest();

  /**
   * Builds a forest from a list of issue ids and an IntList of depths.
   */
  @NotNull Forest createForest(@NotNull LongList issueTree, @NotNull IntList depths);
}
