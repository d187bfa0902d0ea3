/*
 * Exposes issue links as structure items. Identities resolve through IssueLinkManager, and a
 * link's visibility follows its two linked issues. Expression fields return identities of the
 * linked issues and of the link type, so expressions can move on to those items.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueLinkItemType implements StructureItemType<IssueLink>, ExprEnabledStructureItemType<IssueLink> {
  private final IssueLinkManager myIssueLinkManager;
  /**
   * Used only by isVisible, to find which of the two linked issues the user cannot see.
   */
  private final ForestAccessCache myForestAccessCache;

  public IssueLinkItemType(IssueLinkManager issueLinkManager, ForestAccessCache forestAccessCache) {
    myIssueLinkManager = issueLinkManager;
    myForestAccessCache = forestAccessCache;
  }

  @Nullable
  @Override
  public IssueLink accessItem(@NotNull ItemIdentity itemId) {
    if (CoreIdentities.isIssueLink(itemId))
      return myIssueLinkManager.getIssueLink(itemId.getLongId());
    return null;
  }

  @Override
  public boolean isVisible(@NotNull IssueLink item, @Nullable ApplicationUser user) {
    // the link is visible only if both its source and destination issues are visible
    LongArray input = LongArray.create(item.getSourceId(), item.getDestinationId());
    // Example: if the user can see the source but not the destination, the destination id lands in
    // output and the link is hidden.
    LongArray output = new LongArray(2);
    myForestAccessCache.collectInvisibleIssues(input, user, false, output);
    return output.isEmpty();
  }

  /**
   * Field names match exactly. source, destination and type return item identities rather than raw
   * ids, sequence returns the link's sequence number, and any other name gives UNDEFINED.
   */
  @Override
  @NotNull
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull IssueLink item, @NotNull String field, ExprFieldContext exprFieldContext) {
    switch (field) {
      case "source":
        return ExprValue.of(CoreIdentities.issue(item.getSourceId()));
      case "destination":
        return ExprValue.of(CoreIdentities.issue(item.getDestinationId()));
      case "sequence":
        return ExprValue.of(item.getSequence());
      case "type":
        return ExprValue.of(CoreIdentities.issueLinkType(item.getLinkTypeId()));
    }
    return SpecialExprValue.UNDEFINED;
  }

  /**
   * Gives text such as "ABC-1 → ABC-2", from the keys of the source and destination issues.
   */
  @Nullable
  @Override
  public String getDisplayText(@NotNull IssueLink item) {
    return String.format("%s \u2192 %s", item.getSourceObject().getKey(), item.getDestinationObject().getKey());
  }
}
