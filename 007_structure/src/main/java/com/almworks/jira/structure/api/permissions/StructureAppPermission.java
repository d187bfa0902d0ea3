package com.almworks.jira.structure.api.permissions;

import org.jetbrains.annotations.NotNull;

/**
 * A plugin-wide permission (as opposed to a permission on one structure), granted in the
 * configuration to anyone or to a list of {@link PermissionSubject}s. Identified by its key.
 */
public interface StructureAppPermission {
  /**
   * Unique among permissions; byKey returns the first with a matching key.
   */
  @NotNull
  String getKey();
}
