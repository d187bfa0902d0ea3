/*
 * Decides which fields a memo shows and requires and which option values its fields may take.
 * getConfig reads the memo type from the item's parameters: a planning task gets a config bound to
 * its project, issue type and the current user, and any other memo gets a general config. validate
 * builds the item from a builder, fetches its config and lets each field update check itself
 * against it, adding problems to the given error collection. The general config uses a fixed
 * visible set and every project and constant in the instance, while the planning config follows
 * the project's field layout and limits options to a project the user may view.
 */
package com.almworks.jira.structure.memo;

import com.almworks.jira.structure.agile.Sprint;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.structurefield.StructureFieldUpdate;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.atlassian.jira.bc.project.ProjectAction;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class MemoFieldConfigService {
  /**
   * For planning tasks these ids are required and visible whatever the field layout says.
   */
  private static final Set<String> PLANNING_TASK_REQUIRED_FIELDS = ImmutableSet.of("project", "issuetype");

  /**
   * Status is always visible for a planning task but is not required by this set.
   */
  private static final Set<String> PLANNING_TASK_VISIBLE_FIELDS = ImmutableSet.of("status");

  /**
   * The only field ids visible on a plain memo; MemoConfig marks no field as required.
   */
  private static final Set<String> MEMO_VISIBLE_FIELDS = ImmutableSet.of("summary", "description", "assignee",
    "duedate", "timeoriginalestimate", "timeestimate", "timespent");

  /**
   * These ids have no layout item of their own and are looked up under the single "timetracking"
   * layout item instead.
   */
  private static final Set<String> TIME_TRACKING_FIELDS = ImmutableSet.of("timeoriginalestimate", "timeestimate",
    "timespent");

  private final KnownStructureFields myKnownStructureFields;
  private final ProjectManager myProjectManager;
  private final ConstantsManager myConstantsManager;
  private final VersionManager myVersionManager;
  private final ProjectComponentManager myProjectComponentManager;
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final WorkflowManager myWorkflowManager;
  private final PermissionManager myPermissionManager;
  private final FieldLayoutManager myFieldLayoutManager;
  private final PrioritySchemeManager myPrioritySchemeManager;

  public MemoFieldConfigService(KnownStructureFields knownStructureFields, ProjectManager projectManager,
      ConstantsManager constantsManager, VersionManager versionManager,
      ProjectComponentManager projectComponentManager, GreenHopperIntegration greenHopperIntegration,
      WorkflowManager workflowManager, PermissionManager permissionManager, FieldLayoutManager fieldLayoutManager,
      PrioritySchemeManager prioritySchemeManager) {
    myKnownStructureFields = knownStructureFields;
    myProjectManager = projectManager;
    myConstantsManager = constantsManager;
    myVersionManager = versionManager;
    myProjectComponentManager = projectComponentManager;
    myGreenHopperIntegration = greenHopperIntegration;
    myWorkflowManager = workflowManager;
    myPermissionManager = permissionManager;
    myFieldLayoutManager = fieldLayoutManager;
    myPrioritySchemeManager = prioritySchemeManager;
  }

  /**
   * The config comes from the built item, so when update() in the builder class calls this, it
   * reflects the parameters already merged with the pending updates. Problems are only added to
   * errors; nothing is thrown here.
   */
  public void validate(@NotNull GenericItem.Builder builder, @NotNull Collection<StructureFieldUpdate<?>> updates,
    @NotNull ErrorCollection errors)
  {
    StructureFieldConfig config = getConfig(builder.build());
    updates.forEach(update -> update.validate(config, errors));
  }

  @NotNull
  public StructureFieldConfig getConfig(@NotNull GenericItem memo) {
    String memoType = MemoUtil.extractMemoType(memo.getParameters());
    // Only the type "planningtask" gets the planning config; any other type, including null, falls
    // to MemoConfig.
    if ("planningtask".equals(memoType)) {
      Project project = MemoUtil.getFieldValue(memo, myKnownStructureFields.getProjectField());
      IssueType issueType = MemoUtil.getFieldValue(memo, myKnownStructureFields.getIssueTypeField());
      // Project and issue type may come back null; PlanningTaskConfig then treats layout rules as
      // absent and permission as missing. The user is taken at this call, so the config answers
      // for whoever is current now.
      return new PlanningTaskConfig(project, issueType, StructureAuth.getUser());
    } else {
      return new MemoConfig();
    }
  }

  /**
   * Field rules for a plain memo: nothing is required, every project id and project is accepted,
   * and the option lists cover the whole instance.
   */
  private class MemoConfig implements StructureFieldConfig {
    @Override
    public boolean isFieldRequired(@NotNull StructureField<?> field) {
      return false;
    }

    @Override
    public boolean isFieldVisible(@NotNull StructureField<?> field) {
      return MEMO_VISIBLE_FIELDS.contains(field.getId());
    }

    @Override
    public boolean isProjectIdValidForConstant(long projectId) {
      return true;
    }

    @Override
    public boolean isProjectAccessibleForCurrentUser(@NotNull Project project) {
      return true;
    }

    @Override
    @NotNull
    public Collection<Project> getProjects() {
      return myProjectManager.getProjects();
    }

    @Override
    @NotNull
    public Collection<Version> getVersions() {
      return myVersionManager.getAllVersions();
    }

    @Override
    @NotNull
    public Collection<ProjectComponent> getComponents() {
      return myProjectComponentManager.findAll();
    }

    @Override
    @NotNull
    public Collection<IssueType> getIssueTypes() {
      return myConstantsManager.getAllIssueTypeObjects();
    }

    @Override
    @NotNull
    public Collection<Priority> getPriorities() {
      return myConstantsManager.getPriorities();
    }

    @Override
    @NotNull
    public Collection<Resolution> getResolutions() {
      return myConstantsManager.getResolutions();
    }

    @Override
    @NotNull
    public Collection<Status> getStatuses() {
      return myConstantsManager.getStatuses();
    }

    @Override
    @NotNull
    public Collection<Sprint> getSprints() {
      return myGreenHopperIntegration.getSprintServicesWrapper().getAllSprints();
    }
  }

  /**
   * Field rules for a planning task, scoped to one project, issue type and user fixed at
   * construction.
   */
  private class PlanningTaskConfig implements StructureFieldConfig {
    private final Project myProject;
    private final IssueType myIssueType;
    private final ApplicationUser myUser;

    private PlanningTaskConfig(Project project, IssueType issueType, ApplicationUser user) {
      myProject = project;
      myIssueType = issueType;
      myUser = user;
    }


    @Override
    public boolean isFieldRequired(@NotNull StructureField<?> field) {
      if (PLANNING_TASK_REQUIRED_FIELDS.contains(field.getId())) {
        return true;
      }
      // Layout rules need both project and issue type; without either, only the fixed required ids
      // count.
      if (myProject != null && myIssueType != null) {
        FieldLayoutItem fieldLayoutItem = getFieldLayoutItem(field);
        // A field missing from the layout is treated as not required.
        return fieldLayoutItem != null && fieldLayoutItem.isRequired();
      }
      return false;
    }

    @Override
    public boolean isFieldVisible(@NotNull StructureField<?> field) {
      if (PLANNING_TASK_REQUIRED_FIELDS.contains(field.getId())) {
        return true;
      }
      if (PLANNING_TASK_VISIBLE_FIELDS.contains(field.getId())) {
        return true;
      }
      if (myProject != null && myIssueType != null) {
        FieldLayoutItem fieldLayoutItem = getFieldLayoutItem(field);
        // A field missing from the layout is treated as hidden, so it shows only if a fixed set
        // names it.
        return fieldLayoutItem != null && !fieldLayoutItem.isHidden();
      }
      return false;
    }

    /**
     * Only called after project and issue type were checked non-null. Returns null when no layout
     * exists; for "timespent" it returns the "timetracking" item, so all three time fields share
     * one required and hidden setting.
     */
    private FieldLayoutItem getFieldLayoutItem(@NotNull StructureField<?> field) {
      FieldLayout fieldLayout = myFieldLayoutManager.getFieldLayout(myProject.getId(), myIssueType.getId());
      if (fieldLayout == null) {
        return null;
      }
      String fieldId = field.getId();
      if (TIME_TRACKING_FIELDS.contains(fieldId)) {
        fieldId = "timetracking";
      }
      return fieldLayout.getFieldLayoutItem(fieldId);
    }


    @Override
    public boolean isProjectIdValidForConstant(long projectId) {
      // With a project the user may view, only the memo's own project id is valid; otherwise no id
      // is.
      if (haveNoProjectPermission()) {
        return false;
      }
      return projectId == myProject.getId();
    }

    @Override
    public boolean isProjectAccessibleForCurrentUser(@NotNull Project project) {
      // Archived projects are always rejected here, while haveNoProjectPermission lets an archived
      // memo project through when the user has archived-view permission.
      return !project.isArchived() &&
          ProjectAction.VIEW_PROJECT.hasPermission(myPermissionManager, myUser, project);
    }

    @Override
    @NotNull
    public Collection<Project> getProjects() {
      return myProjectManager.getProjects().stream().filter(this::isProjectAccessibleForCurrentUser)
          .collect(Collectors.toList());
    }

    /**
     * Each option list below is empty when haveNoProjectPermission holds, then scoped to the
     * memo's project where a project-specific lookup exists.
     */
    @Override
    @NotNull
    public Collection<Version> getVersions() {
      if (haveNoProjectPermission()) {
        return Collections.emptyList();
      }
      return myVersionManager.getVersions(myProject.getId());
    }

    @Override
    @NotNull
    public Collection<ProjectComponent> getComponents() {
      if (haveNoProjectPermission()) {
        return Collections.emptyList();
      }
      return myProjectComponentManager.findAllActiveForProject(myProject.getId());
    }

    @Override
    @NotNull
    public Collection<IssueType> getIssueTypes() {
      if (haveNoProjectPermission()) {
        return Collections.emptyList();
      }
      return myProject.getIssueTypes();
    }

    @Override
    @NotNull
    public Collection<Priority> getPriorities() {
      if (haveNoProjectPermission()) {
        return Collections.emptyList();
      }
      // Priorities come from the scheme options for the project's context; each option id is
      // mapped to a priority and ids that resolve to nothing are dropped.
      return myPrioritySchemeManager.getOptions(new ProjectContext(myProject.getId(), myProjectManager)).stream()
          .map(myConstantsManager::getPriorityObject).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    @NotNull
    public Collection<Resolution> getResolutions() {
      if (haveNoProjectPermission()) {
        return Collections.emptyList();
      }
      // Resolutions are not project-specific; the permission check only gates the whole list.
      return myConstantsManager.getResolutions();
    }

    @Override
    @NotNull
    public Collection<Status> getStatuses() {
      // A workflow is found by project and issue type, so without an issue type there are no
      // statuses; with one, the statuses linked to that workflow are offered.
      if (haveNoProjectPermission() || myIssueType == null) {
        return Collections.emptyList();
      }
      JiraWorkflow workflow = myWorkflowManager.getWorkflow(myProject.getId(), myIssueType.getId());
      if (workflow == null) {
        return Collections.emptyList();
      }
      return workflow.getLinkedStatusObjects();
    }

    @Override
    @NotNull
    public Collection<Sprint> getSprints() {
      if (haveNoProjectPermission()) {
        return Collections.emptyList();
      }
      // Sprints are not narrowed to the project; permission only decides between all sprints and
      // none.
      return myGreenHopperIntegration.getSprintServicesWrapper().getAllSprints();
    }

    /**
     * True when there is no project. An archived project is checked against the archived-view
     * permission and any other against plain view, in both cases for the user captured at
     * construction.
     */
    private boolean haveNoProjectPermission() {
      if (myProject == null) {
        return true;
      }
      ProjectAction action = myProject.isArchived() ? ProjectAction.VIEW_ARCHIVED_PROJECT :
          ProjectAction.VIEW_PROJECT;
      return !action.hasPermission(myPermissionManager, myUser, myProject);
    }


  }
}
