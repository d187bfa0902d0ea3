package com.almworks.jira.structure.util;

import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The host's own link types (sub-task, epic and other system links) are not offered to users for
 * synchronizers, generators and cloning.
 */
public class HiddenLinksHelper {
  /**
   * Link types are read from this manager on every call.
   */
  private final IssueLinkTypeManager myLinkTypeManager;

  public HiddenLinksHelper(IssueLinkTypeManager linkTypeManager) {
    myLinkTypeManager = linkTypeManager;
  }

  /** The link types that users do not see. */
  public List<IssueLinkType> getHiddenLinkTypes() {
    // A new list on each call; it is empty when the host has no system link types.
    List<IssueLinkType> r = new ArrayList<>();
    for (IssueLinkType type : myLinkTypeManager.getIssueLinkTypes(false)) {
      if (!isLinkTypeVisibleToUsers(type)) r.add(type);
    }
    return r;
  }

  /**
   * Null counts as not visible, so callers may pass a missing type directly.
   */
  public boolean isLinkTypeVisibleToUsers(@Nullable IssueLinkType linkType) {
    return linkType != null && !linkType.isSystemLinkType();
  }
}
