/*
 * Exposes project components as items keyed by their long id, loaded through
 * ProjectComponentManager, which throws EntityNotFoundException for an unknown id. A component is
 * visible when the user may browse its project; the bulk check loads each component, gathers the
 * distinct project ids and asks StructurePluginHelper once which of them are invisible, then
 * reports the components in those projects. filterDead repeats the lookup and marks ids that
 * throw, and expression fields expose name, description and lead.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.DeadItemsCheckingItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectComponentItemType implements StructureItemType<ProjectComponent>, BulkAccessCheckingItemType,
        DeadItemsCheckingItemType, ExprEnabledStructureItemType<ProjectComponent>
{
  private final ProjectComponentManager myProjectComponentManager;
  private final PermissionManager myPermissionManager;
  private final ProjectManager myProjectManager;
  private final StructurePluginHelper myStructureHelper;

  public ProjectComponentItemType(ProjectComponentManager projectComponentManager, PermissionManager permissionManager,
                                  ProjectManager projectManager, StructurePluginHelper structureHelper) {
    myProjectComponentManager = projectComponentManager;
    myPermissionManager = permissionManager;
    myProjectManager = projectManager;
    myStructureHelper = structureHelper;
  }

  @Nullable
  @Override
  public ProjectComponent accessItem(@NotNull ItemIdentity itemId) {
    // Non-component identities return null; a component the manager cannot find is reported by its
    // exception and also gives null.
    if (CoreIdentities.isComponent(itemId)) {
      try {
        return myProjectComponentManager.find(itemId.getLongId());
      } catch (EntityNotFoundException e) {
        return null;
      }
    }
    return null;
  }

  @Override
  public boolean isVisible(@NotNull ProjectComponent item, @Nullable ApplicationUser user) {
    // Visibility depends only on the owning project: BROWSE_PROJECTS there decides, so all
    // components of one project get the same answer.
    Project project = myProjectManager.getProjectObj(item.getProjectId());
    return myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user);
  }

  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity,
    ItemIdentitySet inaccessibleCollector)
  {
    LongSizedIterable componentIds = items.longIds("com.almworks.jira.structure:type-project-component");
    // An empty batch returns before any lookup or permission call.
    if (componentIds.size() == 0)
      return;
    List<ProjectComponent> components = new ArrayList<>();
    LongOpenHashSet projects = new LongOpenHashSet();
    for (LongIterator ii : componentIds) {
      ProjectComponent component;
      try {
        component = myProjectComponentManager.find(ii.value());
      } catch (EntityNotFoundException ignore) {
        component = null;
      }
      // A component that cannot be found, whether by exception or a null result, counts as
      // inaccessible at once and takes no part in the project check.
      if (component == null) {
        inaccessibleCollector.add(CoreIdentities.component(ii.value()));
        continue;
      }
      Long projectId = component.getProjectId();
      // A component with no project id is neither reported nor checked, so it stays accessible.
      if (projectId == null)
        continue;
      components.add(component);
      // The set holds each project once, so many components of one project contribute a single id
      // to the helper call.
      projects.add(projectId);
    }
    LongOpenHashSet invisibleProjects = new LongOpenHashSet();
    myStructureHelper.filterInvisibleProjects(projects, user, overrideSecurity, invisibleProjects);
    // No invisible project means nothing more to report.
    if (invisibleProjects.isEmpty())
      return;
    // Example: components 10 and 11 in project 5 and component 12 in project 6; if only project 6
    // comes back invisible, only component 12 is added.
    for (ProjectComponent component : components) {
      if (invisibleProjects.contains(component.getProjectId())) {
        inaccessibleCollector.add(CoreIdentities.component(component));
      }
    }
  }

  @Override
  public void filterDead(ItemIdentitySet items, ItemIdentitySet deadCollector) {
    // Each component-type long id is looked up once; an EntityNotFoundException marks it dead, and
    // identities of other types are ignored.
    for (LongIterator it : items.longIds("com.almworks.jira.structure:type-project-component")) {
      long id = it.value();
      try {
        myProjectComponentManager.find(id);
      } catch (EntityNotFoundException e) {
        deadCollector.add(CoreIdentities.component(id));
      }
    }
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull ProjectComponent item, @NotNull String field, ExprFieldContext context) {
    switch (field) {
      case "name":
        return ExprValue.of(item.getName());
      case "description":
        return ExprValue.of(item.getDescription());
      case "lead":
        // A component without a lead gives undefined instead of a user identity.
        return item.getLead() == null ? SpecialExprValue.UNDEFINED : ExprValue.of(CoreIdentities.user(item.getLead()));
    }
    return SpecialExprValue.UNDEFINED;
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull ProjectComponent item) {
    return item.getName();
  }
}
