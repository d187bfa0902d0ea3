package com.almworks.jira.structure.api.view;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A view: a named set of columns (its specification), with an owner and permissions. Setters change this
 * object only; {@link #saveChanges()} stores them.
 */
public interface StructureView {
  long getId();

  @NotNull
  String getName();

  @NotNull
  String getDescription();

  @NotNull
  ViewSpecification getSpecification();

  @Nullable
  ApplicationUser getOwner();

  @NotNull
  List<PermissionRule> getPermissions();

  /**
   * The user may be null, but the returned level is never null.
   */
  @NotNull
  PermissionLevel getEffectivePermission(@Nullable ApplicationUser user);

  boolean isShared();

  boolean isPublic();

  /**
   * Each setter returns a StructureView so changes can be chained and then stored with one
   * saveChanges().
   */
  @NotNull
  StructureView setOwner(@Nullable ApplicationUser owner);

  @NotNull
  StructureView setSpecification(@Nullable ViewSpecification specification);

  @NotNull
  StructureView setSpecification(@Nullable ViewSpecification.Builder specification);

  /**
   * The builder is StructureViewBean.Builder, whose unset (null) properties mean "leave as is" in
   * updatePropertiesOf.
   */
  @NotNull
  StructureView update(@Nullable StructureViewBean.Builder builder);

  @NotNull
  StructureView setName(@Nullable String name);

  @NotNull
  StructureView setDescription(@Nullable String description);

  @NotNull
  StructureView setPermissions(@Nullable Collection<? extends PermissionRule> permissions);

  @NotNull
  StructureView makePublic();

  @NotNull
  StructureView saveChanges() throws StructureException;
}
