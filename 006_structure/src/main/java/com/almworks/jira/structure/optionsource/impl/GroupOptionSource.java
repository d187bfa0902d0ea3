package com.almworks.jira.structure.optionsource.impl;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;

import java.util.Collection;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The host's groups, identified by name. */
public class GroupOptionSource extends AbstractOptionSource<Group> {
  private final GroupManager myGroupManager;

  public GroupOptionSource(@NotNull OptionSourceSpec sourceSpec, @NotNull Supplier<Collection<Group>> collectionSupplier,
    @Nullable Predicate<Group> filter, @NotNull GroupManager groupManager)
  {
    super(sourceSpec, collectionSupplier, filter, null, null);
    myGroupManager = groupManager;
  }

  @NotNull
  @Override
  public Object getId(@NotNull Group option) {
    // The name is the id, so getById and getByName find the same group.
    return option.getName();
  }

  @NotNull
  @Override
  public String getName(@NotNull Group option) {
    return option.getName();
  }

  @Nullable
  @Override
  public Group getById(@NotNull Object id) {
    String name = StructureUtil.getSingleString(id);
    return name == null ? null : getByName(name);
  }

  @Nullable
  @Override
  public Group getByName(@NotNull String name) {
    // Looked up through the group manager, not the supplied collection; a found group is kept only
    // if it passes the filter.
    return nullIfInvalid(myGroupManager.getGroup(name));
  }

  @NotNull
  @Override
  public Comparator<Group> getComparator() {
    // Names compare ignoring case.
    return Comparator.comparing(Group::getName, String.CASE_INSENSITIVE_ORDER);
  }

  @Override
  protected boolean runAdditionalValidation(Group option) {
    // No check beyond the filter.
    return true;
  }
}
