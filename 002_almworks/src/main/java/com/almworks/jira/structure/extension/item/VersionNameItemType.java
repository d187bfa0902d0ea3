package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Version names under the version-name item type (the groups of a grouping by version name): a name is an item while
 * some project has a version of that name. A name carries no security of its own, so it is visible to everyone.
 */
public class VersionNameItemType implements StructureItemType<VersionName> {
  private final VersionManager myVersionManager;

  public VersionNameItemType(VersionManager versionManager) {
    myVersionManager = versionManager;
  }

  @Nullable
  @Override
  public VersionName accessItem(@NotNull ItemIdentity itemId) {
    if (!"com.almworks.jira.structure:type-version-name".equals(itemId.getItemType()) || !itemId.isStringId())
      return null;
    String name = itemId.getStringId();
    // A blank name, or a name that no project has a version of, is no item. A new VersionName is
    // built on each call, so callers must compare with equals.
    return StringUtils.isNotBlank(name) && !myVersionManager.getVersionsByName(name).isEmpty() ? new VersionName(name) : null;
  }

  @Override
  public boolean isVisible(@NotNull VersionName item, @Nullable ApplicationUser user) {
    // Visible to every viewer, including a null (anonymous) user.
    return true;
  }
}
