/*
 * Exposes issue link types, looked up by long id and visible to every user, as structure items
 * whose name and properties expressions can read and whose name is the display text.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueLinkTypeItemType implements StructureItemType<IssueLinkType>, ExprEnabledStructureItemType<IssueLinkType> {
  private final IssueLinkTypeManager myIssueLinkTypeManager;

  public IssueLinkTypeItemType(IssueLinkTypeManager issueLinkTypeManager) {
    myIssueLinkTypeManager = issueLinkTypeManager;
  }

  @Nullable
  @Override
  public IssueLinkType accessItem(@NotNull ItemIdentity itemId) {
    // Only identities that CoreIdentities recognises as issue link types are looked up, and every
    // other identity gives null.
    if (CoreIdentities.isIssueLinkType(itemId))
      return myIssueLinkTypeManager.getIssueLinkType(itemId.getLongId());
    return null;
  }

  @Override
  public boolean isVisible(@NotNull IssueLinkType item, @Nullable ApplicationUser user) {
    return true;
  }

  /**
   * The switch matches names exactly, so callers must use the lower-case spellings below.
   * "issystem" and "system" both read the same flag, and an unknown name gives UNDEFINED.
   */
  @Override
  @NotNull
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull IssueLinkType item, @NotNull String field, ExprFieldContext exprFieldContext) {
    switch (field) {
      case "name":
        return ExprValue.of(item.getName());
      case "inward":
        return ExprValue.of(item.getInward());
      case "outward":
        return ExprValue.of(item.getOutward());
      case "style":
        return ExprValue.of(item.getStyle());
      case "issubtask":
        return ExprValue.of(item.isSubTaskLinkType());
      case "issystem":
      case "system":
        return ExprValue.of(item.isSystemLinkType());
    }
    return SpecialExprValue.UNDEFINED;
  }

  /**
   * The inherited getOrder also uses this name as the sort key.
   */
  @Nullable
  @Override
  public String getDisplayText(@NotNull IssueLinkType item) {
    return item.getName();
  }
}
