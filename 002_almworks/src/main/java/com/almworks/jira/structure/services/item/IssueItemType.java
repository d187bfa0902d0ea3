/*
 * Exposes Jira issues as structure items keyed by long issue id. Lookup and dead-item detection go
 * through IssueManager, single-item visibility through the browse permission, and bulk
 * inaccessibility through ForestPermissionsCache. Creation and preview use a fresh CreateIssueOp
 * per call and updates a fresh UpdateIssueOp, both built by the plugin helper, so no operation
 * state is shared between calls.
 */
package com.almworks.jira.structure.services.item;

import com.almworks.integers.AbstractLongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.CreatableItemType;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemIdentitySet;
import com.almworks.jira.structure.api2g.item.StructureItemType;
import com.almworks.jira.structure.api2g.row.DummyRow;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.services.ForestPermissionsCache;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueItemType implements StructureItemType<Issue>, CreatableItemType, UpdatableItemType, BulkAccessCheckingItemType, DeadItemsCheckingItemType {
  private static Logger logger = LoggerFactory.getLogger(IssueItemType.class);

  private final IssueManager myIssueManager;
  private final PermissionManager myPermissionManager;
  private final StructurePluginHelper myHelper;
  private final ForestPermissionsCache myForestPermissionsCache;

  public IssueItemType(IssueManager issueManager, PermissionManager permissionManager, StructurePluginHelper helper, ForestPermissionsCache forestPermissionsCache) {
    myIssueManager = issueManager;
    myPermissionManager = permissionManager;
    myHelper = helper;
    myForestPermissionsCache = forestPermissionsCache;
  }

  @Override
  public Issue accessItem(@NotNull ItemIdentity itemId) {
    // Identities that are not issues resolve to null without a lookup.
    if (CoreIdentities.isIssue(itemId))
      return myIssueManager.getIssueObject(itemId.getLongId());
    else
      return null;
  }

  @Override
  public boolean isVisible(@NotNull Issue item, @Nullable ApplicationUser user) {
    return myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, item, user);
  }

  /**
   * Returns false for a null issue; otherwise defers to the helper's editability check for the
   * user's directory user.
   */
  public boolean isStructurableByItemPermissions(Issue issue, ApplicationUser user) {
    return issue != null && myHelper.isIssueEditable(issue, user.getDirectoryUser());
  }

  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity, final ItemIdentitySet inaccessibleCollector) {
    // Only long ids under the issue item type are checked.
    LongSizedIterable issues = items.longIds("com.almworks.jira.structure:type-issue");
    // The placeholder new-issue id is removed when the id collection is writable, so it is not
    // passed to the permission cache.
    if (issues instanceof WritableLongSet)
      ((WritableLongSet) issues).remove(CoreIdentities.NEW_ISSUE.getLongId());
    // Each id the cache reports invisible is wrapped back into an issue identity and added to the
    // caller's collector.
    myForestPermissionsCache.collectInvisibleIssues(issues, user, overrideSecurity, new AbstractLongCollector() {
      @Override
      public void add(long value) {
        inaccessibleCollector.add(CoreIdentities.issue(value));
      }
    });
  }

  /**
   * Builds a preview row for an issue not yet created, carrying the placeholder new-issue identity
   * and the validated issue object; returns null when validation failed.
   */
  @Override
  public StructureRow createDummyRow(long rowId, long semantics, Map<String, Object> values, ErrorCollection errors) throws StructureException {
    Issue issue = myHelper.instantiate(CreateIssueOp.class).dummyIssue(values, errors);
    if (issue == null)
      return null;
    return new DummyRow(rowId, CoreIdentities.NEW_ISSUE, semantics, issue);
  }

  @Override
  public ItemIdentity createItem(Map<String, Object> values, ErrorCollection errors) throws StructureException {
    return myHelper.instantiate(CreateIssueOp.class).process(values, errors);
  }

  @Override
  public void updateItem(ItemIdentity itemId, Map<String, Object> values, ErrorCollection errors) throws StructureException {
    myHelper.instantiate(UpdateIssueOp.class).process(itemId, values, errors);
  }

  @Override
  public void filterDead(ItemIdentitySet items, ItemIdentitySet deadCollector) {
    // Each issue id whose issue no longer loads is reported as dead; ids of other item types are
    // ignored.
    for (LongIterator it: items.longIds("com.almworks.jira.structure:type-issue")) {
      long issueId = it.value();
      if (myIssueManager.getIssueObject(issueId) == null)
        deadCollector.add(CoreIdentities.issue(issueId));
    }
  }
}
