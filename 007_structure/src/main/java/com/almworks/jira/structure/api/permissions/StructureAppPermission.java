package com.almworks.jira.structure.api.permissions;

import org.jetbrains.annotations.NotNull;

/**
 * A permission to use a feature of the app (as opposed to a permission on one structure). Written minimal here:
 * the permissions package is written with its other types.
 */
public interface StructureAppPermission {
  @NotNull
  String getKey();
}
