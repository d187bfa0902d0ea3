/*
 * Exposes Jira projects as items keyed by their long id, loaded through ProjectManager.
 * Single-item visibility asks PermissionManager for BROWSE_PROJECTS, while the bulk check hands
 * all project ids to StructurePluginHelper and turns each id it reports back into a project
 * identity. filterDead marks ids ProjectManager no longer returns, and expression fields expose
 * basic project attributes plus the lead as a user identity.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.integers.AbstractLongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.DeadItemsCheckingItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectItemType implements StructureItemType<Project>, BulkAccessCheckingItemType, DeadItemsCheckingItemType,
        ExprEnabledStructureItemType<Project>
{
  private final ProjectManager myProjectManager;
  private final PermissionManager myPermissionManager;
  private final StructurePluginHelper myStructureHelper;

  public ProjectItemType(ProjectManager projectManager, PermissionManager permissionManager, StructurePluginHelper structureHelper) {
    myProjectManager = projectManager;
    myPermissionManager = permissionManager;
    myStructureHelper = structureHelper;
  }

  @Override
  public Project accessItem(@NotNull ItemIdentity itemId) {
    // Non-project identities give null without a ProjectManager call.
    if (CoreIdentities.isProject(itemId)) {
      return myProjectManager.getProjectObj(itemId.getLongId());
    }
    return null;
  }

  @Override
  public boolean isVisible(@NotNull Project item, @Nullable ApplicationUser user) {
    // Permission check for one project; a null user is passed straight on to PermissionManager.
    return myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, item, user);
  }

  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector) {
    // Only long ids of the project type are passed on, so other identities in the set are never
    // reported here.
    LongSizedIterable projects = items.longIds("com.almworks.jira.structure:type-project");
    // The anonymous collector receives each invisible project id from the helper and turns it into
    // a project-type identity, so id 10000 becomes a project identity with long id 10000, before
    // adding it to inaccessibleCollector; overrideSecurity is passed through unchanged.
    myStructureHelper.filterInvisibleProjects(projects, user, overrideSecurity, new AbstractLongCollector() {
      @Override public void add(long value) {
        inaccessibleCollector.add(ItemIdentity.longId("com.almworks.jira.structure:type-project", value));
      }
    });
  }

  @Override
  public void filterDead(ItemIdentitySet items, ItemIdentitySet deadCollector) {
    for (LongIterator it : items.longIds("com.almworks.jira.structure:type-project")) {
      long id = it.value();
      // A null lookup result marks the id dead.
      if (myProjectManager.getProjectObj(id) == null)
        deadCollector.add(CoreIdentities.project(id));
    }
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Project project, @NotNull String field, ExprFieldContext context) {
    switch (field) {
      case "name":
        return ExprValue.of(project.getName());
      case "key":
        return ExprValue.of(project.getKey());
      case "url":
        return ExprValue.of(project.getUrl());
      case "email":
        return ExprValue.of(project.getEmail());
      case "description":
        return ExprValue.of(project.getDescription());
      case "lead": {
        ApplicationUser lead = project.getProjectLead();
        // A project without a lead gives undefined.
        if (lead == null)
          return SpecialExprValue.UNDEFINED;
        ItemIdentity leadId = CoreIdentities.user(lead);
        // The already loaded lead user is passed with its identity and the context to
        // LoaderCacheAccessor before the identity is returned.
        LoaderCacheAccessor.considerItemCaching(lead, leadId, context);
        return ExprValue.of(leadId);
      }
      default:
        // Unknown field names, including differently cased ones, give undefined.
        return SpecialExprValue.UNDEFINED;
    }
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull Project project) {
    return project.getName();
  }
}
