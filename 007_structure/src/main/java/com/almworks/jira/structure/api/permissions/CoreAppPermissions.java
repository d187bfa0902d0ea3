package com.almworks.jira.structure.api.permissions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The app permissions of the Structure plug-in itself. Written minimal here: the permissions package is
 * written with its other types.
 */
public enum CoreAppPermissions implements StructureAppPermission {
  USE("use"),
  CREATE_STRUCTURE("create-structure"),
  SYNCHRONIZATION("synchronization"),
  AUTOMATION("automation"),
  CONFIGURE_GENERATORS("configure-generators"),
  CONFIGURE_EFFECTORS("configure-effectors"),
  EXECUTE_EFFECTORS("execute-effectors"),
  EXECUTE_EFFECTORS_ON_QUERIES("execute-effectors-on-queries"),
  MANAGE_GLOBAL_SAVED_COLUMNS("manage-global-saved-columns");

  public static final List<StructureAppPermission> ALL = Collections.unmodifiableList(Arrays.<StructureAppPermission>asList(values()));

  @NotNull
  private final String myKey;

  CoreAppPermissions(@NotNull String key) {
    myKey = key;
  }

  @NotNull
  public String getKey() {
    return myKey;
  }

  @Nullable
  public static StructureAppPermission byKey(@Nullable String key) {
    for (CoreAppPermissions p : values()) {
      if (p.myKey.equals(key)) return p;
    }
    return null;
  }
}
