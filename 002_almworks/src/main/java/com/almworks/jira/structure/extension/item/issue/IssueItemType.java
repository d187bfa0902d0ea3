package com.almworks.jira.structure.extension.item.issue;

import com.almworks.integers.AbstractLongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.CreatableItemType;
import com.almworks.jira.structure.api.item.DeadItemsCheckingItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.item.UpdatableItemType;
import com.almworks.jira.structure.api.row.DummyRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Item type for issues, addressed by long issue ids. Visibility follows the browse permission; creating or
 * updating an issue is done by a new op instance per call.
 */
public class IssueItemType implements StructureItemType<Issue>, CreatableItemType, UpdatableItemType,
  BulkAccessCheckingItemType, DeadItemsCheckingItemType
{
  private static final String ISSUE_TYPE = "com.almworks.jira.structure:type-issue";

  private final IssueManager myIssueManager;
  private final PermissionManager myPermissionManager;
  private final StructurePluginHelper myHelper;
  private final ForestAccessCache myForestAccessCache;

  public IssueItemType(IssueManager issueManager, PermissionManager permissionManager, StructurePluginHelper helper,
    ForestAccessCache forestAccessCache)
  {
    myIssueManager = issueManager;
    myPermissionManager = permissionManager;
    myHelper = helper;
    myForestAccessCache = forestAccessCache;
  }

  @Override
  public Issue accessItem(@NotNull ItemIdentity itemId) {
    // Only issue identities resolve, and their long id is the issue id.
    return CoreIdentities.isIssue(itemId) ? myIssueManager.getIssueObject(itemId.getLongId()) : null;
  }

  @Override
  public boolean isVisible(@NotNull Issue item, @Nullable ApplicationUser user) {
    // Browse permission on the issue decides visibility. A null user is passed to the permission
    // manager, which treats it as anonymous.
    return myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, item, user);
  }

  /** Whether the user may put the issue into a structure or move it there: it needs editing the issue. */
  public boolean isStructurableByItemPermissions(@Nullable Issue issue, @Nullable ApplicationUser user) {
    // A missing issue or an anonymous user is never structurable.
    return issue != null && user != null && myHelper.isIssueEditable(issue, user);
  }

  @Override
  public void filterInaccessible(@NotNull ItemIdentitySet items, @Nullable ApplicationUser user, boolean overrideSecurity,
    @NotNull ItemIdentitySet inaccessibleCollector)
  {
    // Only ids of the issue type are taken. Identities of other types are left to their own item
    // types.
    LongSizedIterable issues = items.longIds(ISSUE_TYPE);
    // the placeholder of a new issue is never reported as inaccessible
    if (issues instanceof WritableLongSet) ((WritableLongSet) issues).remove(CoreIdentities.NEW_ISSUE.getLongId());
    // The access cache checks the ids in bulk. Each invisible id comes back through the collector
    // as an issue identity.
    myForestAccessCache.collectInvisibleIssues(issues, user, overrideSecurity, new AbstractLongCollector() {
      @Override
      public void add(long value) {
        inaccessibleCollector.add(CoreIdentities.issue(value));
      }
    });
  }

  @Override
  public StructureRow createDummyRow(long rowId, long semantics, @NotNull Map<String, Object> values,
    @NotNull ErrorCollection errors) throws StructureException
  {
    // A dummy row stands for an issue that is not created yet, under the NEW_ISSUE placeholder. It
    // is null when the values give no issue, and the reasons go to errors.
    Issue issue = myHelper.instantiate(CreateIssueOp.class).dummyIssue(values, errors);
    return issue == null ? null : new DummyRow(rowId, CoreIdentities.NEW_ISSUE, semantics, issue);
  }

  @Override
  public ItemIdentity createItem(@NotNull Map<String, Object> values, @NotNull ErrorCollection errors) throws StructureException {
    // The op builds the issue from the values. Problems go to errors and are thrown as
    // StructureException.
    return myHelper.instantiate(CreateIssueOp.class).process(values, errors);
  }

  @Override
  public void updateItem(@NotNull ItemIdentity itemId, @NotNull Map<String, Object> values, @NotNull ErrorCollection errors)
    throws StructureException
  {
    myHelper.instantiate(UpdateIssueOp.class).process(itemId, values, errors);
  }

  @Override
  public void filterDead(@NotNull ItemIdentitySet items, @NotNull ItemIdentitySet deadCollector) {
    // An id the issue manager cannot load is dead. This makes one issue lookup per id.
    for (LongIterator it : items.longIds(ISSUE_TYPE)) {
      if (myIssueManager.getIssueObject(it.value()) == null) deadCollector.add(CoreIdentities.issue(it.value()));
    }
  }
}
