package com.almworks.jira.structure.permissionscheme;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.util.I18nHelper;
import org.jetbrains.annotations.Nullable;

/**
 * Answers whether the current user may view or edit what a permission scheme (given by its spec) guards.
 * A spec that names no known scheme grants nothing.
 */
public class PermissionSchemeManager {
  private final StructureManager myStructureManager;
  private final I18nHelper myI18nHelper;

  public PermissionSchemeManager(StructureManager structureManager, I18nHelper i18nHelper) {
    myStructureManager = structureManager;
    myI18nHelper = i18nHelper;
  }

  public boolean hasViewPermission(@Nullable String spec) {
    return hasPermission(spec, PermissionLevel.VIEW);
  }

  public boolean hasEditPermission(@Nullable String spec) {
    return hasPermission(spec, PermissionLevel.EDIT);
  }

  private boolean hasPermission(@Nullable String spec, PermissionLevel level) {
    StructureBasedPermissionScheme scheme = StructureBasedPermissionScheme.decodeScheme(spec, myStructureManager, myI18nHelper);
    // A null, malformed or non-structure spec denies both view and edit. Otherwise the structure's
    // own access check at the given level decides.
    return scheme != null && myStructureManager.isAccessible(scheme.getStructureId(), level);
  }
}
