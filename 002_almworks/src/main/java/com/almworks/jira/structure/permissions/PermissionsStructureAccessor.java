package com.almworks.jira.structure.permissions;

import com.almworks.jira.structure.structure.ImmutableStructureBean;

import org.jetbrains.annotations.Nullable;

/**
 * What the permission calculation reads from the structure storage, without access checks: the structures that
 * "apply permissions of" rules name, and the single structure the user could view.
 */
public interface PermissionsStructureAccessor {
  /**
   * A null id is allowed. Null comes back when there is no bean to return, and no access check is
   * made.
   */
  @Nullable
  ImmutableStructureBean getStructureBeanOrNull(@Nullable Long structureId);

  /**
   * The id of the only non-archived structure that the current user can view; null if there is none or more than one.
   */
  @Nullable
  Long calculateSingleViewableStructureId();
}
