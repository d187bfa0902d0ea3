/*
 * Answers, for a project, issue type and user, whether a Jira field is visible, required and
 * editable on the create-issue screen, and whether a user may see a project. Two local caches hold
 * the results: one maps a JiraFieldVisibilityKey to a JiraFieldVisibility whose per-field answers
 * are memoized in concurrent maps, the other maps a user key to a project option source. The
 * public field methods turn a structure field id into a Jira field id, fetch or build the cached
 * JiraFieldVisibility, and delegate to it. That object defers its lookups of layout, create screen
 * and field config until first needed. Entries expire by timeout or are dropped wholesale or per
 * user through the two clear methods.
 */
package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.optionsource.OptionSourceService;
import com.almworks.jira.structure.optionsource.PlanningTaskOptionSourceSpecs;
import com.almworks.jira.structure.optionsource.TypedOptionSource;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.DefaultValueOperations;
import com.atlassian.jira.issue.fields.DescriptionSystemField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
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
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JiraFieldVisibilityService implements CachingComponent {
  /**
   * These two ids are reported visible and required without consulting layout or screen, and are
   * excluded from nothing.
   */
  private static final Set<String> PLANNING_TASK_REQUIRED_FIELDS = ImmutableSet.of("project", "issuetype");
  /**
   * Jira keeps one layout entry for all three time-tracking values, so each of these ids is looked
   * up as "timetracking".
   */
  private static final Set<String> TIME_TRACKING_FIELDS = ImmutableSet.of("timeoriginalestimate", "timeestimate", "timespent");
  private final ProjectManager myProjectManager;
  private final ConstantsManager myConstantsManager;
  private final PermissionManager myPermissionManager;
  private final FieldLayoutManager myFieldLayoutManager;
  private final IssueTypeScreenSchemeManager myIssueTypeScreenSchemeManager;
  private final CustomFieldManager myCustomFieldManager;
  private final FieldManager myFieldManager;
  private final FieldConfigSchemeManager myFieldConfigSchemeManager;
  private final UserManager myUserManager;
  private final OptionSourceService myOptionSourceService;

  /**
   * Entries expire a fixed time after being written (60 seconds unless overridden by the dark
   * feature), so layout and screen changes appear after at most that delay; the loader builds a
   * fresh JiraFieldVisibility from the key.
   */
  private final Cache<JiraFieldVisibilityKey, JiraFieldVisibility> myJiraFieldVisibilityCache;
  /**
   * Keyed by user key, with the empty string standing for an anonymous user; entries expire after
   * a period without access, one hour by default.
   */
  private final Cache<String, TypedOptionSource<Project>> myProjectVisibilityCache;

  public JiraFieldVisibilityService(ProjectManager projectManager,
      ConstantsManager constantsManager, PermissionManager permissionManager, FieldLayoutManager fieldLayoutManager,
      IssueTypeScreenSchemeManager issueTypeScreenSchemeManager, CustomFieldManager customFieldManager,
      FieldConfigSchemeManager fieldConfigSchemeManager, FieldManager fieldManager, UserManager userManager,
      OptionSourceService optionSourceService, SyncToolsFactory syncToolsFactory) {
    myProjectManager = projectManager;
    myConstantsManager = constantsManager;
    myPermissionManager = permissionManager;
    myFieldLayoutManager = fieldLayoutManager;
    myIssueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
    myCustomFieldManager = customFieldManager;
    myFieldManager = fieldManager;
    myFieldConfigSchemeManager = fieldConfigSchemeManager;
    myUserManager = userManager;
    myOptionSourceService = optionSourceService;

    // Both timeouts are read once here, so changing the dark feature values takes effect only for
    // a newly constructed service.
    myJiraFieldVisibilityCache = syncToolsFactory.getLocalCache("FieldConfigService.fieldVisibility",
        LocalCacheSettings.localCacheSettings().expireAfterWrite(
            DarkFeatures.getLong("FieldConfigService.refreshTimeout", 60L), TimeUnit.SECONDS),
        key -> createJiraFieldVisibility(key));
    myProjectVisibilityCache = syncToolsFactory.getLocalCache("FieldConfigService.projectVisibility",
        LocalCacheSettings.localCacheSettings().expireAfterAccess(
            DarkFeatures.getLong("FieldConfigService.projectVisibilityLifespan", 1L), TimeUnit.HOURS),
        userKey -> getProjectOptionSourceForVisibilityCheck(userKey)
    );
  }

  /**
   * "timespent" is always reported hidden, read-only and optional here even though getJiraFieldId
   * would map it to "timetracking"; original and remaining estimate do follow the "timetracking"
   * layout entry.
   */
  public boolean isFieldVisible(@NotNull JiraFieldVisibilityKey key, @NotNull StructureField<?> field) {
    if ("timespent".equals(field.getId())) {
      return false;
    }
    return getJiraFieldVisibility(key).isFieldVisible(getJiraFieldId(field));
  }

  public boolean isFieldRequired(@NotNull JiraFieldVisibilityKey key, @NotNull StructureField<?> field) {
    if ("timespent".equals(field.getId())) {
      return false;
    }
    return getJiraFieldVisibility(key).isFieldRequired(getJiraFieldId(field));
  }

  public boolean isFieldEditable(@NotNull JiraFieldVisibilityKey key, @NotNull StructureField<?> field) {
    if ("timespent".equals(field.getId())) {
      return false;
    }
    return getJiraFieldVisibility(key).isFieldEditable(getJiraFieldId(field));
  }

  /**
   * Goes through the cached JiraFieldVisibility, so the answer is computed once per key and kept
   * until that entry expires, unlike isProjectVisible which is recomputed per call from the
   * per-user option source.
   */
  public boolean isProjectVisibleCached(@NotNull JiraFieldVisibilityKey key) {
    return getJiraFieldVisibility(key).myProjectIsVisible.get();
  }

  /**
   * A null user is mapped to the empty key so anonymous checks share one cache entry; the project,
   * null or not, is handed as is to the option source, and load failures surface as an unchecked
   * RuntimeException.
   */
  public boolean isProjectVisible(@Nullable Project project, @Nullable ApplicationUser user) {
    String userKey = user == null ? "" : user.getKey();
    try {
      TypedOptionSource<Project> optionSource = myProjectVisibilityCache.get(userKey);
      return optionSource.isValidOption(project);
    } catch (Cache.LoadException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Cache loader; each of project, issue type and user is resolved from the key's ids and is
   * treated as nullable by JiraFieldVisibility, which then answers false for most checks.
   */
  private JiraFieldVisibility createJiraFieldVisibility(JiraFieldVisibilityKey key) {
    return new JiraFieldVisibility(myProjectManager.getProjectObj(key.getProjectId()),
        myConstantsManager.getIssueType(key.getIssueTypeId()), myUserManager.getUserByKey(key.getUserKey()));
  }

  /**
   * A blank key means the anonymous case, so the option source is requested with a null user; the
   * result is cast to a project-typed source.
   */
  private TypedOptionSource<Project> getProjectOptionSourceForVisibilityCheck(String userKey) {
    ApplicationUser user = StringUtils.isBlank(userKey) ? null : myUserManager.getUserByKey(userKey);
    return (TypedOptionSource<Project>) myOptionSourceService.getOptionSource(PlanningTaskOptionSourceSpecs.PROJECT,
        user, false, false);
  }

  /**
   * Example: "timeestimate" becomes "timetracking", while "summary" or "customfield_10010" pass
   * through unchanged.
   */
  private String getJiraFieldId(StructureField<?> field) {
    String fieldId = field.getId();

    if (TIME_TRACKING_FIELDS.contains(fieldId)) {
      fieldId = "timetracking";
    }

    return fieldId;
  }

  /**
   * Any failure while building an entry is rethrown as a StructureRuntimeException, so callers see
   * no checked exception.
   */
  private JiraFieldVisibility getJiraFieldVisibility(@NotNull JiraFieldVisibilityKey key) {
    try {
      return myJiraFieldVisibilityCache.get(key);
    } catch (Cache.LoadException e) {
      throw new StructureRuntimeException(e);
    }
  }

  @Override
  public void clearCaches() {
    myJiraFieldVisibilityCache.invalidateAll();
    myProjectVisibilityCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // Field visibility entries are matched through the user key stored in their cache key, project
    // entries by the cache key itself.
    myJiraFieldVisibilityCache.getKeys().stream()
        .filter(key -> Objects.equals(user.getKey(), key.getUserKey()))
        .forEach(myJiraFieldVisibilityCache::invalidate);
    myProjectVisibilityCache.getKeys().stream()
        .filter(key -> Objects.equals(user.getKey(), key))
        .forEach(myProjectVisibilityCache::invalidate);
  }

  /**
   * One instance per cache key, shared by every caller until expiry; the lazy references hold
   * project visibility, the create-screen field set, layout and issue context so each is looked up
   * only when a check first needs it.
   */
  private class JiraFieldVisibility {
    private final Project myProject;
    private final IssueType myIssueType;
    private final ApplicationUser myUser;

    private final StrongLazyReference<Boolean> myProjectIsVisible = StrongLazyReference.create(this::isProjectVisible);
    private final StrongLazyReference<Set<String>> myFieldsOnIssueScreen =
        StrongLazyReference.create(this::getFieldsOnIssueTypeScreen);
    private final StrongLazyReference<FieldLayout> myFieldLayout = StrongLazyReference.create(this::getFieldLayout);
    private final StrongLazyReference<IssueContext> myIssueContext = StrongLazyReference.create(this::getIssueContext);
    /**
     * Per-field memo maps; they are concurrent because a cached instance can be queried from
     * several threads, and computeIfAbsent stores each field's answer once.
     */
    private final Map<String, Boolean> myVisibleFields = new ConcurrentHashMap<>();
    private final Map<String, Boolean> myRequiredFields = new ConcurrentHashMap<>();
    private final Map<String, Boolean> myEditableFields = new ConcurrentHashMap<>();

    private JiraFieldVisibility(@Nullable Project project, @Nullable IssueType issueType,
        @Nullable ApplicationUser user) {
      myProject = project;
      myIssueType = issueType;
      myUser = user;
    }

    /**
     * Besides the two fixed ids, a field is visible only when project and issue type are both
     * known, its layout item exists and is not hidden, and it is on the create screen and in
     * scope; for example a field hidden in the layout is false even if placed on the screen.
     */
    public boolean isFieldVisible(@NotNull String field) {
      return myVisibleFields.computeIfAbsent(field, fieldId -> {

        if (PLANNING_TASK_REQUIRED_FIELDS.contains(fieldId)) {
          return true;
        }

        if (myProject != null && myIssueType != null) {
          FieldLayoutItem fieldLayoutItem = getFieldLayoutItem(fieldId);
          if (fieldLayoutItem != null && !fieldLayoutItem.isHidden()) {
            return myFieldsOnIssueScreen.get().contains(fieldId);
          } else {
            return false;
          }
        }

        return false;
      });
    }

    /**
     * Required means visible, marked required in the layout, on the create screen and without a
     * default value; for example a required "reporter" still yields false because hasDefaultValue
     * treats it as defaulted.
     */
    public boolean isFieldRequired(@NotNull String field) {
      if (!isFieldVisible(field)) {
        return false;
      }
      return myRequiredFields.computeIfAbsent(field, fieldId -> {
        if (PLANNING_TASK_REQUIRED_FIELDS.contains(fieldId)) {
          return true;
        }

        if (myProject != null && myIssueType != null) {
          FieldLayoutItem fieldLayoutItem = getFieldLayoutItem(fieldId);

          return fieldLayoutItem != null
              && fieldLayoutItem.isRequired()
              && !hasDefaultValue(fieldId)
              && myFieldsOnIssueScreen.get().contains(fieldId);
        }

        return false;
      });
    }

    /**
     * Hidden fields are never editable; assignee, reporter and due date need their project
     * permission, a custom field that is not editable gives false, sprint fields need the schedule
     * permission, and any other field gives true.
     */
    public boolean isFieldEditable(@NotNull String field) {
      if (!isFieldVisible(field)) {
        return false;
      }
      return myEditableFields.computeIfAbsent(field, fieldId -> {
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
      return JiraFieldVisibilityService.this.isProjectVisible(myProject, myUser);
    }

    /**
     * Without a project the permission is denied; otherwise the possibly null user is checked
     * against the project.
     */
    private boolean hasProjectPermission(ProjectPermissionKey projectPermission) {
      if (myProject == null) {
        return false;
      }
      return myPermissionManager.hasPermission(projectPermission, myProject, myUser, true);
    }

    /**
     * Collects field ids from every tab of the create screen chosen by the project's issue type
     * screen scheme; missing project, issue type, scheme or screen all give an empty set, which
     * makes every non-fixed field invisible.
     */
    private Set<String> getFieldsOnIssueTypeScreen() {
      if (myProject != null && myIssueType != null) {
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

        // distinct runs before the filter so each id is checked for scope once, not once per
        // placement on the screen.
        return fs.getTabs().stream()
            .map(FieldScreenTab::getFieldScreenLayoutItems)
            .flatMap(Collection::stream)
            .map(FieldScreenLayoutItem::getFieldId)
            .distinct()
            .filter(field -> isFieldInScope(field, projectId, issueTypeId))
            .collect(Collectors.toSet());
      }

      return Collections.emptySet();
    }

    /**
     * Ids without the custom field prefix are always in scope; a custom field id must resolve to
     * an existing field that is in scope for this project and issue type, and an unknown id gives
     * false.
     */
    private boolean isFieldInScope(String fieldId, long projectId, String issueTypeId) {
      if (!StringUtils.startsWith(fieldId, "customfield_")) {
        return true;
      }
      return Optional.ofNullable(myCustomFieldManager.getCustomFieldObject(fieldId))
          .map(cf -> cf.isInScope(projectId, issueTypeId))
          .orElse(false);
    }

    /**
     * Null when project or issue type is missing; getFieldLayoutItem turns that into a null item
     * and so a hidden field.
     */
    private FieldLayout getFieldLayout() {
      if (myProject != null && myIssueType != null) {
        return myFieldLayoutManager.getFieldLayout(myProject.getId(), myIssueType.getId());
      }

      return null;
    }

    private IssueContext getIssueContext() {
      return new IssueContextImpl(myProject, myIssueType);
    }

    /**
     * The config relevant to this project and issue type context; a null result is read by
     * hasDefaultValue as no default.
     */
    private FieldConfig getFieldConfig(@NotNull String fieldId) {
      ConfigurableField<?> cf = myFieldManager.getConfigurableField(fieldId);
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
     * Reporter and priority always count as defaulted, assignee depends on the project's default
     * assignee, custom fields and description consult their default value operations, and every
     * other field counts as having no default.
     */
    private boolean hasDefaultValue(@NotNull String fieldId) {
      if ("reporter".equals(fieldId)) {
        return true;
      }

      if ("priority".equals(fieldId)) {
        return true;
      }

      if ("assignee".equals(fieldId)) {
        return isDefaultAssigneeAssignable();
      }

      Field field = myFieldManager.getField(fieldId);
      final DefaultValueOperations<?> ops;
      if (field instanceof CustomField) {
        CustomField customField = (CustomField) field;
        ops = customField.getDefaultValueOperations();
      } else if (field instanceof DescriptionSystemField) {
        ops = ((DescriptionSystemField) field).getDefaultValueOperations();
      } else {
        return false;
      }
      final FieldConfig fieldConfig = getFieldConfig(fieldId);
      if (fieldConfig == null) {
        return false;
      }

      Object defaultValue = ops.getDefaultValue(fieldConfig);
      // An empty string default is treated the same as no default.
      return defaultValue != null && !"".equals(defaultValue);
    }

    /**
     * Without a project there is no usable default, so false; any assignee type other than the one
     * checked below counts as a usable default.
     */
    private boolean isDefaultAssigneeAssignable() {
      if (myProject == null) {
        return false;
      }

      Long assigneeType = myProject.getAssigneeType();
      // 2 is the "project lead" default assignee type
      if (assigneeType != null && 2L == assigneeType) {
        // The lead is looked up by user name; a lead that cannot be found, or lacks the assignable
        // permission in this project, leaves the assignee without a usable default.
        ApplicationUser projectLead = myUserManager.getUserByName(myProject.getLeadUserName());

        if (projectLead == null) {
          return false;
        } else {
          return myPermissionManager.hasPermission(ProjectPermissions.ASSIGNABLE_USER, myProject, projectLead);
        }
      }

      return true;
    }
  }
}
