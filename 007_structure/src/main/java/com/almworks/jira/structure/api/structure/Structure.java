package com.almworks.jira.structure.api.structure;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A structure: its properties and permissions. Setters change this object only; {@link #saveChanges()} stores them.
 */
public interface Structure {
  long getId();

  String getName();

  /**
   * Setters return a Structure so calls can be chained, and the chain can end in saveChanges.
   */
  Structure setName(@Nullable String name);

  String getDescription();

  Structure setDescription(String description);

  String getOwnerUserKey();

  Structure setOwnerUserKey(@Nullable String owner);

  List<PermissionRule> getPermissions();

  Structure setPermissions(@Nullable Collection<? extends PermissionRule> permissions);

  boolean isEditRequiresParentIssuePermission();

  Structure setEditRequiresParentIssuePermission(boolean flag);

  boolean isArchived();

  @NotNull
  Structure setArchived(boolean archived);

  PermissionLevel getEffectivePermission();

  /**
   * Writes what the setters changed. Until this is called, the changes exist only in this object.
   */
  Structure saveChanges() throws StructureException;

  @Nullable
  default ApplicationUser getOwner() {
    // Derived from the owner user key, so setOwnerUserKey and setOwner change the same value.
    return StructureUtil.getUserByKey(getOwnerUserKey());
  }

  /**
   * Stores only the key, through setOwnerUserKey, so an override of that method also covers this
   * one.
   */
  default Structure setOwner(@Nullable ApplicationUser owner) {
    return setOwnerUserKey(StructureUtil.getUserKey(owner));
  }
}
