package com.almworks.jira.structure.api2g.structure;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureException;
import com.atlassian.annotations.PublicApi;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A structure as the 2G API hands it out: its properties, changed through the setters and stored by
 * {@link #saveChanges()}. A structure that is not saved yet has id 0.
 */
@PublicApi
public interface Structure {
  /**
   * Zero until saveChanges first stores a new structure.
   */
  long getId();

  @NotNull
  String getName();

  /**
   * Setters change only this object and return it for chaining. Nothing is stored until
   * saveChanges.
   */
  @NotNull
  Structure setName(@Nullable String name);

  @NotNull
  String getDescription();

  @NotNull
  Structure setDescription(String description);

  @Nullable
  PermissionSubject getOwner();

  @NotNull
  Structure setOwner(@Nullable PermissionSubject owner);

  @NotNull
  List<PermissionRule> getPermissions();

  @NotNull
  Structure setPermissions(@Nullable Collection<? extends PermissionRule> permissions);

  boolean isEditRequiresParentIssuePermission();

  @NotNull
  Structure setEditRequiresParentIssuePermission(boolean flag);

  boolean isArchived();

  @NotNull
  Structure setArchived(boolean archived);

  /** The current user's permission on the structure. */
  @NotNull
  PermissionLevel getEffectivePermission();

  /** Stores the changes made through the setters (creates the structure if it is new). */
  @NotNull
  Structure saveChanges() throws StructureException;
}
