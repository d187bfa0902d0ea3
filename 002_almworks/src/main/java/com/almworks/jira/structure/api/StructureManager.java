/*
 * Declares structure operations layered on ForestReadAccess: lookups filtered by a user and a
 * minimum StructurePermissionLevel, lookups that take no user, creating, copying, updating and
 * deleting structures, forest updates run as an operation paired with a change validator, and
 * listener registration. Several queries, such as getStructures, getStructure, isAccessible and
 * getPopularStructures, take both the user and the level, so each caller picks the threshold it
 * needs.
 */
package com.almworks.jira.structure.api;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.model2.Structure;
import com.almworks.jira.structure.api.model2.permissions.StructurePermissionLevel;
import com.atlassian.crowd.embedded.api.User;

import java.util.List;

/**
 * The structure manager provides access to structures, their permissions and forests.
 */
public interface StructureManager extends ForestReadAccess {
  List<Structure> getStructures(User user, StructurePermissionLevel minimumReceivedPermission);

  boolean hasAnyStructureForUser(User user, StructurePermissionLevel minimumReceivedPermission);

  List<Structure> getStructuresWithIssue(Long issueId, User user, StructurePermissionLevel minimumReceivedPermission);

  Structure getStructure(Long structureId, User user, StructurePermissionLevel minimumReceivedPermission);

  /**
   * Takes only an id, with no user or level, unlike getStructure above.
   */
  Structure getStructureIgnorePermissions(Long structureId);

  StructurePermissionLevel getStructurePermission(Structure structure, User user);

  StructurePermissionLevel getStructurePermission(Long structureId, User user);

  Structure createStructure(Structure s, User requestor, boolean addRequestorAsAdmin);

  Structure copyStructure(Long newOrOldId, User user, boolean withForest, boolean copyPermissions);

  Structure createStructureWithId(long id, Structure struct);

  /**
   * Updates Structure model
   * @param s Structure to be updated
   * @return updated structure
   */
  Structure updateStructure(Structure s, User requestor, boolean updateForeignPermissions);

  List<Structure> getStructuresIgnorePermissions();

  <T> T updateForest(ForestUpdateOperation<T> action, ForestChangeValidator validator);

  /**
   * AbstractSynchronizer calls this with the helper's logged-in user and the EDIT level to decide
   * whether a sync may write to a structure.
   */
  boolean isAccessible(Long structureId, User user, StructurePermissionLevel minimumRequiredPermission);

  boolean isParentAccessRequiredForEdit(Long structureId);

  boolean hasAnyIssueStructured();

  int getIndexOfStructuredIssue(LongList issueIds);

  /**
   * numberOfResults caps the size of the returned list.
   */
  List<Structure> getPopularStructures(User user, StructurePermissionLevel minimumReceivedPermission, int numberOfResults);

  void addListener(StructureListener listener);

  void removeListener(StructureListener listener);

  boolean isForestEmpty(Long structureId);

  int getNumberOfIssuesInForest(Long structureId);

  void deleteStructure(Long structureId);

  void deleteAllStructures();
}
