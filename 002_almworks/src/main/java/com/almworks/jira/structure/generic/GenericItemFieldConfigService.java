/*
 * Decides, for generic items, which fields a user sees, must fill in and may edit, and which
 * projects, versions, components, issue types, priorities, resolutions and sprints may be chosen.
 * It then validates field updates against that decision and writes them into an item builder.
 * Items of the planning-task type get a PlanningTaskConfig tied to a project, issue type and user.
 * Every other type gets MemoConfig, which has a fixed set of visible fields. Planning-task answers
 * come from JiraFieldVisibility objects held in an expiring cache keyed by project id, issue type
 * id and user key, and each object remembers its per-field answers. The migration wrappers accept
 * every field and also list archived projects.
 */
package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.agile.Sprint;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.structurefield.StructureFieldUpdate;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.util.Response;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.bc.project.ProjectAction;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.DefaultValueOperations;
import com.atlassian.jira.issue.fields.DescriptionSystemField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericItemFieldConfigService implements CachingComponent {
  /**
   * For planning tasks these two field ids are always visible and required, even when the project
   * or issue type is still unknown, because JiraFieldVisibility tests this set before its null
   * checks.
   */
  private final static Set<String> PLANNING_TASK_REQUIRED_FIELDS = ImmutableSet.of("project", "issuetype");

  /**
   * Memo items show only these field ids; MemoConfig reports every other field as hidden.
   */
  private final static Set<String> MEMO_VISIBLE_FIELDS = ImmutableSet.of("summary", "description", "assignee", "duedate",
    "timeoriginalestimate", "timeestimate", "timespent");

  /**
   * PlanningTaskConfig maps these three ids onto the single id "timetracking" before any lookup,
   * so they share one visibility, required and editable answer, apart from the special handling of
   * "timespent".
   */
  private static final Set<String> TIME_TRACKING_FIELDS = ImmutableSet.of("timeoriginalestimate", "timeestimate", "timespent");

  private final KnownStructureFields myKnownStructureFields;
  private final ProjectManager myProjectManager;
  private final ConstantsManager myConstantsManager;
  private final VersionManager myVersionManager;
  private final ProjectComponentManager myProjectComponentManager;
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final PermissionManager myPermissionManager;
  private final FieldLayoutManager myFieldLayoutManager;
  private final PrioritySchemeManager myPrioritySchemeManager;
  private final IssueTypeScreenSchemeManager myIssueTypeScreenSchemeManager;
  private final CustomFieldManager myCustomFieldManager;
  private final FieldManager myFieldManager;
  private final StructureFieldManager myStructureFieldManager;
  private final FieldConfigSchemeManager myFieldConfigSchemeManager;
  private final UserManager myUserManager;
  private final StructureConfiguration myStructureConfiguration;

  /**
   * Holds one JiraFieldVisibility per project, issue type and user. Missing entries are built by
   * getJiraFieldVisibility. clearCaches and clearUserCaches drop entries.
   */
  private final Cache<JiraFieldVisibilityKey, JiraFieldVisibility> myJiraFieldVisibilityCache;

  public GenericItemFieldConfigService(
    KnownStructureFields knownStructureFields,
    ProjectManager projectManager,
    ConstantsManager constantsManager,
    VersionManager versionManager,
    ProjectComponentManager projectComponentManager,
    GreenHopperIntegration greenHopperIntegration,
    PermissionManager permissionManager,
    FieldLayoutManager fieldLayoutManager,
    PrioritySchemeManager prioritySchemeManager,
    IssueTypeScreenSchemeManager issueTypeScreenSchemeManager,
    CustomFieldManager customFieldManager,
    StructureFieldManager structureFieldManager,
    FieldConfigSchemeManager fieldConfigSchemeManager,
    FieldManager fieldManager,
    UserManager userManager,
    StructureConfiguration structureConfiguration,
    SyncToolsFactory syncToolsFactory)
  {
    myKnownStructureFields = knownStructureFields;
    myProjectManager = projectManager;
    myConstantsManager = constantsManager;
    myVersionManager = versionManager;
    myProjectComponentManager = projectComponentManager;
    myGreenHopperIntegration = greenHopperIntegration;
    myPermissionManager = permissionManager;
    myFieldLayoutManager = fieldLayoutManager;
    myPrioritySchemeManager = prioritySchemeManager;
    myIssueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
    myCustomFieldManager = customFieldManager;
    myFieldManager = fieldManager;
    myStructureFieldManager = structureFieldManager;
    myFieldConfigSchemeManager = fieldConfigSchemeManager;
    myUserManager = userManager;
    myStructureConfiguration = structureConfiguration;

    // Entries expire a number of seconds after being written. The number comes from the dark
    // feature "FieldConfigService.refreshTimeout" and defaults to 60. After expiry the next lookup
    // builds a fresh JiraFieldVisibility with empty per-field maps, so permission and scheme
    // changes appear within that window. The loader casts its untyped key back to
    // JiraFieldVisibilityKey.
    myJiraFieldVisibilityCache = syncToolsFactory.getLocalCache("FieldConfigService.fieldVisibility", LocalCacheSettings.localCacheSettings()
      .expireAfterWrite(DarkFeatures.getLong("FieldConfigService.refreshTimeout", 60L), TimeUnit.SECONDS),
      key -> getJiraFieldVisibility((JiraFieldVisibilityKey) key));
  }

  /**
   * Adds a null-valued update for each required field the caller left out, so that field also goes
   * through validation and any error reaches errorHandler.
   */
  public void validateAndUpdateIncludingRequired(@NotNull StructureFieldConfig config,
    @NotNull GenericItem.Builder builder,
    @NotNull Collection<StructureFieldUpdate<?>> updates,
    @NotNull BiConsumer<StructureField<?>, I18nText> errorHandler)
  {
    validateAndUpdate(config, builder, injectRequiredFields(config, updates, builder), errorHandler);
  }

  public void validateAndUpdate(@NotNull String itemType,
    @NotNull GenericItem.Builder builder,
    @NotNull Collection<StructureFieldUpdate<?>> updates,
    @NotNull BiConsumer<StructureField<?>, I18nText> errorHandler)
  {
    // The config is derived from the builder's current state, so it reflects the project and issue
    // type already stored there, not the ones carried by the updates.
    GenericItem genericItem = builder.build();
    StructureFieldConfig config = getConfig(itemType, genericItem);
    validateAndUpdate(config, builder, updates, errorHandler);
  }

  @NotNull
  private Collection<StructureFieldUpdate<?>> injectRequiredFields(@NotNull StructureFieldConfig config,
    @NotNull Collection<StructureFieldUpdate<?>> updates,
    @NotNull GenericItem.Builder builder)
  {
    // Example: config requires "duedate" and "summary", updates hold only "assignee", and the
    // builder has no "duedate". The result is the "assignee" update plus a null "duedate" update;
    // "summary" is skipped.
    Set<StructureField<?>> updatingFields = updates.stream()
      .map(StructureFieldUpdate::getField)
      .collect(Collectors.toSet());
    // A field already stored on the item counts as supplied and is not injected.
    Map<String, Object> existingFields = GenericItemFieldsUtil.extractFieldsMap(builder.build().getParameters());

    return Stream.concat(updates.stream(),
      myStructureFieldManager.getStructureFields().stream()
        .filter(field -> !field.getId().equals("summary"))
        .filter(config::isFieldRequired)
        .filter(field -> !updatingFields.contains(field) && !existingFields.containsKey(field.getId()))
        .map(field -> new StructureFieldUpdate<>(field, null)))
      .collect(Collectors.toList());
  }

  public void validateAndUpdate(@NotNull StructureFieldConfig config,
    @NotNull GenericItem.Builder builder,
    @NotNull Collection<StructureFieldUpdate<?>> updates,
    @NotNull BiConsumer<StructureField<?>, I18nText> errorHandler)
  {
    // Collects validated values by field id. If two updates target the same field, the later one
    // overwrites the earlier.
    Map<String, Object> validationUpdates = new HashMap<>();
    updates.forEach(update -> {
      Response<String> response = update.validate(config);
      StructureField<?> field = update.getField();
      // A failed update is reported to errorHandler and left out of the item; the other updates
      // still go ahead.
      if (response.isError()) {
        errorHandler.accept(field, response.getError());
      } else {
        validationUpdates.put(field.getId(), response.getValue());
      }
    });
    // All successful values are written in one call after every update has been checked. If every
    // update failed, the map is empty.
    GenericItemFieldsUtil.updateGenericItem(builder, validationUpdates);
  }

  /**
   * Whether or not a generic item with a given type is visible to the given user
   *
   * @return for planning tasks, true if the item's jira project is visible, false otherwise; true for other types
   */
  public boolean isVisible(@NotNull String itemType, @NotNull GenericItem memo, @Nullable ApplicationUser user) {
    // Uses the user passed in, unlike getConfig, which uses the current authenticated user.
    if ("com.almworks.jira.structure:type-planning-task".equals(itemType)) {
      return getPlanningTaskConfig(memo, user).isProjectVisible();
    }
    return true;
  }

  @NotNull
  public StructureFieldConfig getConfig(@NotNull String itemType, @NotNull GenericItem genericItem) {
    if ("com.almworks.jira.structure:type-planning-task".equals(itemType)) {
      // Project and issue type are read from the item itself, and permissions are checked for the
      // current authenticated user.
      return getPlanningTaskConfig(genericItem, StructureAuth.getUser());
    } else {
      return new MemoConfig();
    }
  }

  @NotNull
  public Response<StructureFieldConfig> getItemConfigForMigration(@NotNull String itemType, String projectKey, String issueTypeName) {
    if ("com.almworks.jira.structure:type-planning-task".equals(itemType)) {
      // A null key gives the project-required error. A key that matches no project gives
      // project-not-found with the key.
      Project project = Optional.ofNullable(projectKey).map(myProjectManager::getProjectObjByKey).orElse(null);
      if (project == null) {
        return Response.error(projectKey != null ? new I18nText("s.ext.type.memo.error.project-not-found", projectKey) :
          new I18nText("s.ext.type.memo.error.project-required"));
      }

      // Takes the first issue type whose name matches exactly. A null name matches no named type,
      // which leads to the issue-type-required error.
      IssueType issueType = myConstantsManager.getAllIssueTypeObjects().stream().filter(i -> StringUtils.equals(issueTypeName, i.getName())).findFirst().orElse(null);
      if (issueType == null) {
        return Response.error(issueTypeName != null ? new I18nText("s.ext.type.memo.error.issue-type-not-found", issueTypeName) :
          new I18nText("s.ext.type.memo.error.issue-type-required"));
      }

      // The cast holds because the public getPlanningTaskConfig overload always builds a
      // PlanningTaskConfig. The wrapper keeps only its project and drops its field rules.
      return Response.value(new PlanningTaskMigrationConfigWrapper((PlanningTaskConfig) getPlanningTaskConfig(project, issueType)));
    } else {
      return Response.value(new MemoMigrationConfigWrapper());
    }
  }

  @NotNull
  public StructureFieldConfig getPlanningTaskConfig(@Nullable Project project, @Nullable IssueType issueType) {
    // Permissions are evaluated for the current authenticated user; project and issue type may be
    // null.
    return new PlanningTaskConfig(project, issueType, StructureAuth.getUser());
  }

  @NotNull
  public StructureFieldConfig getMemoConfig() {
    return new MemoConfig();
  }

  @Override
  public void clearCaches() {
    // Drops every cached entry; the next query for any key rebuilds its JiraFieldVisibility.
    myJiraFieldVisibilityCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // Drops only entries whose key holds this user's key; entries for other users and anonymous
    // entries stay.
    myJiraFieldVisibilityCache.getKeys().stream()
      .filter(key -> Objects.equals(user.getKey(), (key).myUserKey))
      .forEach(myJiraFieldVisibilityCache::invalidate);
  }

  /**
   * Resolves the key's ids back to objects and builds an empty JiraFieldVisibility. The screen,
   * layout and permission lookups run later, on first query.
   */
  private JiraFieldVisibility getJiraFieldVisibility(JiraFieldVisibilityKey key) {
    return new JiraFieldVisibility(
      myProjectManager.getProjectObj(key.myProjectId),
      myConstantsManager.getIssueType(key.myIssueTypeId),
      myUserManager.getUserByKey(key.myUserKey));
  }

  /**
   * Values are read without validation, so a config can be built for an incomplete item. Project
   * or issue type may be null, and the key's create method accepts that.
   */
  private PlanningTaskConfig getPlanningTaskConfig(@NotNull GenericItem genericItem, @Nullable ApplicationUser user) {
    Project project = GenericItemFieldsUtil.getFieldValueWithoutValidation(genericItem, myKnownStructureFields.getProjectField());
    IssueType issueType = GenericItemFieldsUtil.getFieldValueWithoutValidation(genericItem, myKnownStructureFields.getIssueTypeField());
    return new PlanningTaskConfig(project, issueType, user);
  }

  /**
   * Requires nothing, lets every field be edited, and decides visibility by MEMO_VISIBLE_FIELDS.
   * Its option lists are the global collections, unfiltered by user or project.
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
    public boolean isFieldEditable(@NotNull StructureField<?> field) {
      return true;
    }

    @NotNull
    @Override
    public Collection<Project> getProjects() {
      return myProjectManager.getProjects();
    }

    @NotNull
    @Override
    public Collection<Version> getVersions() {
      return myVersionManager.getAllVersions();
    }

    @NotNull
    @Override
    public Collection<ProjectComponent> getComponents() {
      return myProjectComponentManager.findAll();
    }

    @NotNull
    @Override
    public Collection<IssueType> getIssueTypes() {
      return myConstantsManager.getAllIssueTypeObjects();
    }

    @NotNull
    @Override
    public Collection<Priority> getPriorities() {
      return myConstantsManager.getPriorities();
    }

    @NotNull
    @Override
    public Collection<Resolution> getResolutions() {
      return myConstantsManager.getResolutions();
    }

    @NotNull
    @Override
    public Collection<Sprint> getSprints() {
      return myGreenHopperIntegration.getSprintServicesWrapper().getAllSprints();
    }
  }

  /**
   * Holds only the project and the cache key. Every field query goes through the cache, so configs
   * with the same project, issue type and user share one JiraFieldVisibility while the entry
   * lives.
   */
  private class PlanningTaskConfig implements StructureFieldConfig {
    private final Project myProject;
    private final JiraFieldVisibilityKey myCompositeKey;

    private PlanningTaskConfig(Project project, IssueType issueType, ApplicationUser user) {
      myProject = project;
      myCompositeKey = JiraFieldVisibilityKey.create(project, issueType, user);
    }

    @Override
    public boolean isFieldVisible(@NotNull StructureField<?> field) {
      // 'time spent' is always reported as hidden
      if ("timespent".equals(field.getId())) {
        return false;
      }

      // The order matters: the "timespent" check runs first, then the id is mapped to the Jira
      // field id, then the cached answer is read.
      return getJiraFieldVisibility().isFieldVisible(getJiraFieldId(field));
    }

    @Override
    public boolean isFieldRequired(@NotNull StructureField<?> field) {
      // "timespent" is never required, even though it shares "timetracking" with the other two
      // estimate fields.
      if ("timespent".equals(field.getId())) {
        return false;
      }
      return getJiraFieldVisibility().isFieldRequired(getJiraFieldId(field));
    }

    @Override
    public boolean isFieldEditable(@NotNull StructureField<?> field) {
      // 'time spent' is never editable
      if ("timespent".equals(field.getId())) {
        return false;
      }
      return getJiraFieldVisibility().isFieldEditable(getJiraFieldId(field));
    }

    @Override
    public boolean isUserAssignable(@NotNull ApplicationUser user) {
      // Checks the candidate user passed in, not the config's own user. The result is false when
      // there is no project.
      return myProject != null && myPermissionManager.hasPermission(ProjectPermissions.ASSIGNABLE_USER, myProject, user);
    }

    /**
     * Example: "timeoriginalestimate" becomes "timetracking", while "summary" is returned
     * unchanged.
     */
    private String getJiraFieldId(StructureField<?> field) {
      String fieldId = field.getId();
      if (TIME_TRACKING_FIELDS.contains(fieldId)) {
        fieldId = "timetracking";
      }
      return fieldId;
    }

    private JiraFieldVisibility getJiraFieldVisibility() {
      try {
        // The cache is read on every call instead of keeping the object, so an expired entry gets
        // rebuilt. A loader failure surfaces as StructureRuntimeException.
        return myJiraFieldVisibilityCache.get(myCompositeKey);
      } catch (Cache.LoadException e) {
        throw new StructureRuntimeException(e);
      }
    }

    @NotNull
    @Override
    public Collection<Project> getProjects() {
      // Keeps non-archived projects that pass the same five-part check as this config's project,
      // for this config's user. Every project is checked each call, and the result does not depend
      // on whether this config's own project is visible.
      JiraFieldVisibility jiraFieldVisibility = getJiraFieldVisibility();
      return myProjectManager.getProjects().stream()
        .filter(project -> !project.isArchived() && jiraFieldVisibility.isProjectVisible(project))
        .collect(Collectors.toList());
    }

    @NotNull
    @Override
    public Collection<Version> getVersions() {
      // Every project-scoped list below is empty when the project is not visible. That covers a
      // null project, because the visibility check tests null first, so myProject is only
      // dereferenced after it passes.
      if (!isProjectVisible()) return Collections.emptyList();
      return myVersionManager.getVersions(myProject.getId());
    }

    @NotNull
    @Override
    public Collection<ProjectComponent> getComponents() {
      if (!isProjectVisible()) return Collections.emptyList();
      // Only active components are offered; the migration wrapper uses all components.
      return myProjectComponentManager.findAllActiveForProject(myProject.getId());
    }

    @NotNull
    @Override
    public Collection<IssueType> getIssueTypes() {
      if (!isProjectVisible()) return Collections.emptyList();
      // Sub-task issue types are excluded, and the result is a set.
      return myProject.getIssueTypes().stream().filter(i -> !i.isSubTask()).collect(Collectors.toSet());
    }

    @NotNull
    @Override
    public Collection<Priority> getPriorities() {
      if (!isProjectVisible()) return Collections.emptyList();
      return getProjectPriorities(myProject);
    }

    @NotNull
    @Override
    public Collection<Resolution> getResolutions() {
      if (!isProjectVisible()) return Collections.emptyList();
      // Resolutions are global, but are still withheld when the project is not visible.
      return myConstantsManager.getResolutions();
    }

    @NotNull
    @Override
    public Collection<Sprint> getSprints() {
      if (!isProjectVisible()) return Collections.emptyList();
      // Sprints are global, not filtered by project, but are withheld when the project is not
      // visible.
      return myGreenHopperIntegration.getSprintServicesWrapper().getAllSprints();
    }

    private boolean isProjectVisible() {
      // The answer is computed once per cached JiraFieldVisibility and reused until that entry
      // expires or is dropped.
      return getJiraFieldVisibility().myProjectIsVisible.get();
    }
  }

  /**
   * Shows every field, lets every field be edited and requires none, so migrated values are not
   * rejected for hiddenness or absence. Its project list adds archived projects, and the set
   * removes duplicates.
   */
  private class MemoMigrationConfigWrapper implements StructureFieldConfig {
    @Override
    public boolean isFieldRequired(@NotNull StructureField<?> field) {
      return false;
    }

    @Override
    public boolean isFieldVisible(@NotNull StructureField<?> field) {
      return true;
    }

    @Override
    public boolean isFieldEditable(@NotNull StructureField<?> field) {
      return true;
    }

    @NotNull
    @Override
    public Collection<Project> getProjects() {
      return Stream.concat(myProjectManager.getProjects().stream(), myProjectManager.getArchivedProjects().stream()).collect(Collectors.toSet());
    }

    @NotNull
    @Override
    public Collection<Version> getVersions() {
      return myVersionManager.getAllVersions();
    }

    @NotNull
    @Override
    public Collection<ProjectComponent> getComponents() {
      return myProjectComponentManager.findAll();
    }

    @NotNull
    @Override
    public Collection<IssueType> getIssueTypes() {
      return myConstantsManager.getAllIssueTypeObjects();
    }

    @NotNull
    @Override
    public Collection<Priority> getPriorities() {
      return myConstantsManager.getPriorities();
    }

    @NotNull
    @Override
    public Collection<Resolution> getResolutions() {
      return myConstantsManager.getResolutions();
    }

    @NotNull
    @Override
    public Collection<Sprint> getSprints() {
      return myGreenHopperIntegration.getSprintServicesWrapper().getAllSprints();
    }
  }

  /**
   * Uses only the wrapped config's project. It makes no permission or visibility checks, offers
   * all components including inactive ones, and keeps sub-task issue types.
   */
  private class PlanningTaskMigrationConfigWrapper implements StructureFieldConfig {
    private final PlanningTaskConfig myConfig;

    private PlanningTaskMigrationConfigWrapper(PlanningTaskConfig config) {
      myConfig = config;
    }

    @Override
    public boolean isFieldRequired(@NotNull StructureField<?> field) {
      return false;
    }

    @Override
    public boolean isFieldVisible(@NotNull StructureField<?> field) {
      return true;
    }

    @Override
    public boolean isFieldEditable(@NotNull StructureField<?> field) {
      return true;
    }

    @NotNull
    @Override
    public Collection<Project> getProjects() {
      return Stream.concat(myProjectManager.getProjects().stream(), myProjectManager.getArchivedProjects().stream()).collect(Collectors.toSet());
    }

    @NotNull
    @Override
    public Collection<Version> getVersions() {
      // A null project gives empty project-scoped lists, matching PlanningTaskConfig.
      if (myConfig.myProject == null) return Collections.emptyList();
      return myVersionManager.getVersions(myConfig.myProject.getId());
    }

    @NotNull
    @Override
    public Collection<ProjectComponent> getComponents() {
      if (myConfig.myProject == null) return Collections.emptyList();
      return myProjectComponentManager.findAllForProject(myConfig.myProject.getId());
    }

    @NotNull
    @Override
    public Collection<IssueType> getIssueTypes() {
      if (myConfig.myProject == null) return Collections.emptyList();
      return myConfig.myProject.getIssueTypes();
    }

    @NotNull
    @Override
    public Collection<Priority> getPriorities() {
      if (myConfig.myProject == null) return Collections.emptyList();
      return getProjectPriorities(myConfig.myProject);
    }

    @NotNull
    @Override
    public Collection<Resolution> getResolutions() {
      // Resolutions and sprints are global here, with no project check.
      return myConstantsManager.getResolutions();
    }

    @NotNull
    @Override
    public Collection<Sprint> getSprints() {
      return myGreenHopperIntegration.getSprintServicesWrapper().getAllSprints();
    }
  }

  @NotNull
  private List<Priority> getProjectPriorities(Project project) {
    // Takes the priority ids allowed by the project's priority scheme and resolves each one to a
    // Priority. Ids that resolve to null are dropped, and the scheme's order is kept.
    return myPrioritySchemeManager.getOptions(new ProjectContext(project.getId(), myProjectManager)).stream()
      .map(myConstantsManager::getPriorityObject)
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  /**
   * Returns true for every assignee type except project lead, including a null type. When the lead
   * is the default assignee, the lead must exist and hold the assignable-user permission.
   * isFieldRequired uses this to make assignee required exactly when default assignment would
   * fail.
   */
  private boolean isDefaultAssigneeAssignable(Project project) {
    Long assigneeType = project.getAssigneeType();
    // 2 means the project lead is the default assignee
    if (assigneeType != null && 2L == assigneeType) {
      ApplicationUser projectLead = myUserManager.getUserByName(project.getLeadUserName());
      if (projectLead == null) {
        return false;
      }
      return myPermissionManager.hasPermission(ProjectPermissions.ASSIGNABLE_USER, project, projectLead);
    } else {
      return true;
    }
  }

  /**
   * Stores ids rather than Jira objects, so two keys for the same project, issue type and user
   * compare equal. Any part may be null; equals and hashCode cover all three fields alike.
   */
  private static class JiraFieldVisibilityKey {
    private final Long myProjectId;
    private final String myIssueTypeId;
    private final String myUserKey;

    public static JiraFieldVisibilityKey create(Project project, IssueType issueType, ApplicationUser user) {
      return new JiraFieldVisibilityKey(
        project == null ? null : project.getId(),
        issueType == null ? null : issueType.getId(),
        user == null ? null : user.getKey());
    }

    private JiraFieldVisibilityKey(Long projectId, String issueTypeId, String userKey) {
      myProjectId = projectId;
      myIssueTypeId = issueTypeId;
      myUserKey = userKey;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      JiraFieldVisibilityKey that = (JiraFieldVisibilityKey) o;
      return Objects.equals(myProjectId, that.myProjectId)
        && Objects.equals(myIssueTypeId, that.myIssueTypeId)
        && Objects.equals(myUserKey, that.myUserKey);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myProjectId, myIssueTypeId, myUserKey);
    }
  }

  /**
   * Answers field questions for one project, issue type and user. The lazy references do the
   * costly screen, layout and context lookups only when first needed. The three concurrent maps
   * remember each per-field answer, so the shared cached instance can serve several threads.
   */
  private class JiraFieldVisibility {
    private final Project myProject;
    private final IssueType myIssueType;
    private final ApplicationUser myUser;
    private final StrongLazyReference<Boolean> myProjectIsVisible = StrongLazyReference.create(this::isProjectVisible);
    private final StrongLazyReference<Set<String>> myFieldsOnIssueScreen = StrongLazyReference.create(this::getFieldsOnIssueTypeScreen);
    private final StrongLazyReference<FieldLayout> myFieldLayout = StrongLazyReference.create(this::getFieldLayout);
    private final StrongLazyReference<IssueContext> myIssueContext = StrongLazyReference.create(this::getIssueContext);

    private final Map<String, Boolean> myVisibleFields = new ConcurrentHashMap<>();
    private final Map<String, Boolean> myRequiredFields = new ConcurrentHashMap<>();
    private final Map<String, Boolean> myEditableFields = new ConcurrentHashMap<>();

    private JiraFieldVisibility(@Nullable Project project, @Nullable IssueType issueType, @Nullable ApplicationUser user) {
      myProject = project;
      myIssueType = issueType;
      myUser = user;
    }

    /**
     * The checks run in this order: the core fields are true even with a null project; then a
     * missing project or issue type gives false; then the layout must hold a non-hidden item;
     * last, the field must be on the create screen. Example: a custom field on the create screen
     * but hidden in the layout is not visible.
     */
    public boolean isFieldVisible(@NotNull String field) {
      return myVisibleFields.computeIfAbsent(field, fieldId -> {
        if (PLANNING_TASK_REQUIRED_FIELDS.contains(fieldId)) {
          return true;
        }

        if (myProject == null || myIssueType == null) {
          return false;
        }

        FieldLayoutItem fieldLayoutItem = getFieldLayoutItem(fieldId);
        if (fieldLayoutItem == null || fieldLayoutItem.isHidden()) {
          return false;
        }

        return myFieldsOnIssueScreen.get().contains(fieldId);
      });
    }

    public boolean isFieldRequired(@NotNull String field) {
      // A hidden field is never required. The visibility check runs before the memoized lookup, so
      // hidden fields never reach myRequiredFields.
      if (!isFieldVisible(field)) return false;

      return myRequiredFields.computeIfAbsent(field, fieldId -> {
        if (PLANNING_TASK_REQUIRED_FIELDS.contains(fieldId)) {
          return true;
        }

        if (myProject == null || myIssueType == null) {
          return false;
        }

        // Assignee ignores the layout's required flag; it is required only when the default
        // assignee cannot be assigned.
        if (fieldId.equals("assignee")) {
          return !isDefaultAssigneeAssignable(myProject);
        } else {
          FieldLayoutItem fieldLayoutItem = getFieldLayoutItem(fieldId);
          // Example: description is marked required in the layout but has default text, so it is
          // not required, because the default fills it. A required field missing from the create
          // screen is also not required.
          return fieldLayoutItem != null
            && fieldLayoutItem.isRequired()
            && !hasDefaultValue(fieldId)
            && myFieldsOnIssueScreen.get().contains(fieldId); // needs to be visible
        }
      });
    }

    public boolean isFieldEditable(@NotNull String field) {
      // A hidden field is never editable.
      if (!isFieldVisible(field)) return false;

      return myEditableFields.computeIfAbsent(field, fieldId -> {
        // Field ids arrive already mapped, so the time fields are checked as "timetracking" and
        // fall to the default case. Non-editable custom fields give false, sprint fields need the
        // schedule permission, and unknown or system fields give true.
        switch (fieldId) {
          case "assignee":
            return hasProjectPermission(ProjectPermissions.ASSIGN_ISSUES);
          case "reporter":
            return hasProjectPermission(ProjectPermissions.MODIFY_REPORTER);
          case "duedate":
            return hasProjectPermission(ProjectPermissions.SCHEDULE_ISSUES);
          default:
            CustomField customField = myCustomFieldManager.getCustomFieldObject(fieldId);
            if (customField != null) {
              if (!customField.isEditable()) {
                return false;
              }
              if (GreenHopperIntegration.isSprintField(customField.getCustomFieldType())) {
                return hasProjectPermission(ProjectPermissions.SCHEDULE_ISSUES);
              }
            }
            return true;
        }
      });
    }

    private boolean isProjectVisible() {
      return isProjectVisible(myProject);
    }

    /**
     * The null check comes first, so the permission calls never receive a null project. The
     * remaining checks stop at the first failure.
     */
    private boolean isProjectVisible(Project project) {
      return project != null // does project exist?
        && ProjectAction.VIEW_ISSUES.hasPermission(myPermissionManager, myUser, project) // do we have 'view issues' permission for the project?
        && myStructureConfiguration.isProjectEnabled(project) // is structure enabled for this project?
        && myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, myUser, true) // can browse the project?
        && myPermissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, myUser, true); // can create issues?
    }

    private boolean hasProjectPermission(ProjectPermissionKey projectPermission) {
      // Without a project, every permission-gated field counts as not editable.
      if (myProject == null) {
        return false;
      }
      return myPermissionManager.hasPermission(projectPermission, myProject, myUser, true);
    }

    /**
     * Collects the field ids from every tab of the create-issue screen chosen by the project's
     * issue type screen scheme for this issue type. Out-of-scope custom fields are dropped. Any
     * missing piece gives an empty set, which hides every field except project and issue type.
     */
    private Set<String> getFieldsOnIssueTypeScreen() {
      if (myProject == null || myIssueType == null) {
        return Collections.emptySet();
      }

      IssueTypeScreenScheme screenScheme = myIssueTypeScreenSchemeManager.getIssueTypeScreenScheme(myProject);
      if (screenScheme == null) {
        return Collections.emptySet();
      }

      FieldScreenScheme fieldScreenScheme = screenScheme.getEffectiveFieldScreenScheme(myIssueType);
      FieldScreen fs = fieldScreenScheme.getFieldScreen(IssueOperations.CREATE_ISSUE_OPERATION);
      if (fs == null) {
        return Collections.emptySet();
      }

      String issueTypeId = myIssueType.getId();
      long projectId = myProject.getId();
      return fs.getTabs().stream()
        .map(FieldScreenTab::getFieldScreenLayoutItems)
        .flatMap(Collection::stream)
        .map(FieldScreenLayoutItem::getFieldId)
        .distinct()
        .filter(field -> isFieldInScope(field, projectId, issueTypeId))
        .collect(Collectors.toSet());
    }

    private boolean isFieldInScope(String fieldId, long projectId, String issueTypeId) {
      // Ids without the "customfield_" prefix always count as in scope. A custom field whose
      // object cannot be found counts as out of scope. Otherwise the field must be in scope for
      // this project and issue type.
      if (!StringUtils.startsWith(fieldId, "customfield_")) {
        return true;
      }

      return Optional.ofNullable(myCustomFieldManager.getCustomFieldObject(fieldId)).map(cf -> cf.isInScope(projectId, issueTypeId)).orElse(false);
    }

    /**
     * Null without a project or issue type, which makes getFieldLayoutItem return null and so
     * hides every non-core field.
     */
    private FieldLayout getFieldLayout() {
      if (myProject == null || myIssueType == null) {
        return null;
      }
      return myFieldLayoutManager.getFieldLayout(myProject.getId(), myIssueType.getId());
    }

    /**
     * Built even when project or issue type is null; only getFieldConfig uses it, when looking up
     * a default value.
     */
    private IssueContext getIssueContext() {
      return new IssueContextImpl(myProject, myIssueType);
    }

    private FieldConfig getFieldConfig(@NotNull String fieldId) {
      ConfigurableField<?> cf = myFieldManager.getConfigurableField(fieldId);
      // Picks the field's config that applies to this project and issue type; a null result makes
      // hasDefaultValue return false.
      return myFieldConfigSchemeManager.getRelevantConfig(myIssueContext.get(), cf);
    }

    private FieldLayoutItem getFieldLayoutItem(@NotNull String fieldId) {
      FieldLayout fieldLayout = myFieldLayout.get();
      if (fieldLayout == null) {
        return null;
      }
      return fieldLayout.getFieldLayoutItem(fieldId);
    }

    /**
     * Reporter and priority always count as defaulted. Only custom fields and description are
     * checked for a configured default; any other field counts as having none. An empty-string
     * default counts as no default.
     */
    private boolean hasDefaultValue(@NotNull String fieldId) {
      if ("reporter".equals(fieldId))
        return true;
      if ("priority".equals(fieldId))
        return true;
      Field field = myFieldManager.getField(fieldId);
      DefaultValueOperations<?> ops;
      if (field instanceof CustomField) {
        CustomField customField = (CustomField) field;
        ops = customField.getDefaultValueOperations();
      } else if (field instanceof DescriptionSystemField) {
        ops = ((DescriptionSystemField) field).getDefaultValueOperations();
      } else {
        return false;
      }
      FieldConfig fieldConfig = getFieldConfig(fieldId);
      if (fieldConfig == null) {
        return false;
      }
      Object defaultValue = ops.getDefaultValue(fieldConfig);
      return defaultValue != null && !"".equals(defaultValue);
    }
  }
}
