/*
 * Builds typed option sources for projects, issue types, priorities, versions, components,
 * sprints, users, groups and custom field options from an OptionSourceSpec, picking a factory by
 * the spec's source key. Most factories combine up to three pieces. The first is a supplier of
 * candidate values, lazily cached on request. The second is an optional predicate built from the
 * spec's boolean filter flags. The third is, for projects, versions and components, a per-value
 * project visibility check for the requesting user that the caller can switch off. Project-scoped
 * sources get their supplier from chooseSupplier, which yields empty collections whenever the
 * project is absent, unknown or not visible.
 */
package com.almworks.jira.structure.optionsource;

import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.impl.CustomFieldOptionOptionSource;
import com.almworks.jira.structure.optionsource.impl.GroupOptionSource;
import com.almworks.jira.structure.optionsource.impl.IssueConstantOptionSource;
import com.almworks.jira.structure.optionsource.impl.NoOptionSource;
import com.almworks.jira.structure.optionsource.impl.ProjectConstantOptionSource;
import com.almworks.jira.structure.optionsource.impl.ProjectOptionSource;
import com.almworks.jira.structure.optionsource.impl.SprintOptionSource;
import com.almworks.jira.structure.optionsource.impl.UserOptionSource;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.Sprint;
import com.almworks.structure.commons.agile.SprintServicesWrapper;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.project.ProjectAction;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public class OptionSourceService {
  public static final String PROJECTS = "PROJECTS";
  public static final String ISSUE_TYPES = "ISSUE_TYPES";
  public static final String VERSIONS = "VERSIONS";
  public static final String COMPONENTS = "COMPONENTS";
  public static final String PRIORITIES = "PRIORITIES";
  public static final String SPRINTS = "SPRINTS";
  public static final String USERS = "USERS";
  public static final String GROUPS = "GROUPS";
  public static final String FIELD_OPTIONS = "FIELD_OPTIONS";

  /**
   * Source keys grouped as project-dependent; each matching factory reads the spec's project id,
   * either to choose its values, to validate them or to check visibility.
   */
  public static final Collection<String> PROJECT_DEPENDANT = Arrays.asList(ISSUE_TYPES, PRIORITIES, VERSIONS, COMPONENTS, FIELD_OPTIONS, SPRINTS);

  /**
   * Boolean filter flags read through OptionSourceSpec.isFiltered. A factory honours only the
   * flags in its own filters map, so EXCLUDE_INACTIVE covers archived versions, components and
   * projects, closed sprints, disabled field options and inactive users.
   */
  public static final String EXCLUDE_SUBTASKS = "excludeSubtasks";
  public static final String EXCLUDE_INACTIVE = "excludeInactive";
  public static final String CHECK_CREATE_ISSUES = "checkCreateIssues";
  public static final String CHECK_STRUCTURE_CONFIG = "checkStructureConfig";
  public static final String CHECK_ASSIGNABLE = "checkAssignable";

  /**
   * String-valued filter keys, read with StructureUtil.getSingleString by the field option factory
   * rather than as boolean flags.
   */
  public static final String CUSTOM_FIELD = "customField";
  public static final String ISSUE_TYPE_ID = "issueTypeId";

  private final ProjectManager myProjectManager;
  private final ConstantsManager myConstantsManager;
  private final VersionManager myVersionManager;
  private final ProjectComponentManager myProjectComponentManager;
  private final PrioritySchemeManager myPrioritySchemeManager;

  private final GreenHopperIntegration myGreenHopperIntegration;
  private final StructureConfiguration myStructureConfiguration;
  private final PermissionManager myPermissionManager;
  private final AvatarService myAvatarService;
  private final I18nHelper myI18nHelper;
  private final UserManager myUserManager;
  private final UserSearchService myUserSearchService;
  private final GroupManager myGroupManager;
  private final CustomFieldManager myCustomFieldManager;
  private final OptionsManager myOptionsManager;
  private final RecentsSearchService myRecentsSearchService;
  private final GlobalPermissionManager myGlobalPermissionManager;
  private final SuggestedSprintBoardsService mySuggestedSprintBoardsService;

  /**
   * Keyed by source key and built once in the constructor; a key with no entry makes
   * getOptionSource return null.
   */
  private final Map<String, OptionSourceFactory<?>> myFactories;

  public OptionSourceService(ProjectManager projectManager, ConstantsManager constantsManager, VersionManager versionManager,
    ProjectComponentManager projectComponentManager, PrioritySchemeManager prioritySchemeManager,
    GreenHopperIntegration greenHopperIntegration, StructureConfiguration structureConfiguration,
    PermissionManager permissionManager, AvatarService avatarService, I18nHelper i18nHelper, UserManager userManager,
    UserSearchService userSearchService, GroupManager groupManager, CustomFieldManager customFieldManager,
    OptionsManager optionsManager, RecentsSearchService recentsSearchService, GlobalPermissionManager globalPermissionManager,
    SuggestedSprintBoardsService suggestedSprintBoardsService)
  {
    myProjectManager = projectManager;
    myConstantsManager = constantsManager;
    myVersionManager = versionManager;
    myProjectComponentManager = projectComponentManager;
    myPrioritySchemeManager = prioritySchemeManager;

    myGreenHopperIntegration = greenHopperIntegration;
    myStructureConfiguration = structureConfiguration;
    myPermissionManager = permissionManager;
    myAvatarService = avatarService;
    myI18nHelper = i18nHelper;
    myUserManager = userManager;
    myUserSearchService = userSearchService;
    myGroupManager = groupManager;
    myCustomFieldManager = customFieldManager;
    myOptionsManager = optionsManager;
    myRecentsSearchService = recentsSearchService;
    myGlobalPermissionManager = globalPermissionManager;
    mySuggestedSprintBoardsService = suggestedSprintBoardsService;
    // ImmutableMap.Builder.build throws on duplicate keys, so a new source key must differ from
    // every other key, including the EMPTY spec's key, whose factory ignores all arguments and
    // returns the NoOptionSource singleton.
    myFactories = ImmutableMap.<String, OptionSourceFactory<?>>builder()
      .put(OptionSourceSpec.EMPTY.getSourceKey(), (spec, user, u, c) -> NoOptionSource.getInstance())
      .put(PROJECTS, createProjectFactory())
      .put(ISSUE_TYPES, createIssueTypeFactory())
      .put(PRIORITIES, createPriorityFactory())
      .put(VERSIONS, createVersionFactory())
      .put(COMPONENTS, createComponentFactory())
      .put(SPRINTS, createSprintFactory())
      .put(USERS, createUserFactory())
      .put(GROUPS, createGroupFactory())
      .put(FIELD_OPTIONS, createFieldOptionFactory())
      .build();
  }

  /**
   * Returns null for a null spec or an unregistered key. overrideSecurityCheck skips the project
   * visibility checks that factories would otherwise apply. cacheCollection routes each candidate
   * supplier through StrongLazyReference.create via maybeCache.
   */
  @Nullable
  public TypedOptionSource<?> getOptionSource(@Nullable OptionSourceSpec spec, @Nullable ApplicationUser user, boolean overrideSecurityCheck, boolean cacheCollection) {
    if (spec == null) {
      return null;
    }
    final OptionSourceFactory<?> factory = myFactories.get(spec.getSourceKey());
    return factory == null ? null : factory.getOptionSource(spec, user, overrideSecurityCheck, cacheCollection);
  }

  /**
   * Values come only from chooseSupplier: all issue types when there is no project and the check
   * is overridden, otherwise the project's issue types. There is no per-value security predicate.
   * EXCLUDE_SUBTASKS drops sub-task types.
   */
  private OptionSourceFactory<IssueType> createIssueTypeFactory() {
    final Map<String, BiPredicate<IssueType, ApplicationUser>> filters = ImmutableMap.of(
      EXCLUDE_SUBTASKS, (issueType, user) -> !issueType.isSubTask()
    );
    return (spec, user, overrideSecurityCheck, cacheCollection) -> new IssueConstantOptionSource<>(spec,
      chooseSupplier(spec, user, overrideSecurityCheck, cacheCollection, myConstantsManager::getAllIssueTypeObjects, Project::getIssueTypes),
      createFilter(filters, spec, user), "s.w.planning-task.issueType.placeholder");
  }

  private OptionSourceFactory<Priority> createPriorityFactory() {
    // Turns the project's priority scheme option ids into Priority objects, dropping ids that
    // resolve to null.
    final Function<Project, Collection<Priority>> getProjectPriorities = project -> myPrioritySchemeManager.getOptions(new ProjectContext(project.getId(), myProjectManager))
      .stream()
      .map(myConstantsManager::getPriorityObject)
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
    // Passing null as the filter means no spec flag affects priorities.
    return (spec, user, overrideSecurityCheck, cacheCollection) -> new IssueConstantOptionSource<>(spec,
      chooseSupplier(spec, user, overrideSecurityCheck, cacheCollection, myConstantsManager::getPriorities, getProjectPriorities),
      null, "s.w.planning-task.priority.placeholder");
  }

  /**
   * ProjectConstantOptionSource receives a supplier, a lookup by id and a lookup by name, a
   * grouping key, a filter, a validation and a placeholder key. Without override, each version
   * must also belong to a project the user can see.
   */
  private OptionSourceFactory<Version> createVersionFactory() {
    final Map<String, BiPredicate<Version, ApplicationUser>> filters = ImmutableMap.of(
      EXCLUDE_INACTIVE, (version, user) -> !version.isArchived()
    );
    return (spec, user, overrideSecurityCheck, cacheCollection) -> new ProjectConstantOptionSource<>(spec,
      chooseSupplier(spec, user, overrideSecurityCheck, cacheCollection, myVersionManager::getAllVersions, myVersionManager::getVersions),
      myVersionManager::getVersion, myVersionManager::getVersionsByName,
      version -> version.isArchived() ? "s.w.options.group.versions.archived" : version.isReleased() ? "s.w.options.group.versions.released" : "s.w.options.group.versions.unreleased",
      combineFilters(createFilter(filters, spec, user), overrideSecurityCheck, version -> isProjectVisible(myProjectManager.getProjectObj(version.getProjectId()), user)),
      optionalValidation(spec, v -> Objects.equals(v.getProjectId(), spec.getProjectId())),
      "s.w.planning-task.versions.placeholder");
  }

  /**
   * Same shape as the version factory, with components looked up case-insensitively by name.
   */
  private OptionSourceFactory<ProjectComponent> createComponentFactory() {
    final Map<String, BiPredicate<ProjectComponent, ApplicationUser>> filters = ImmutableMap.of(
      EXCLUDE_INACTIVE, (component, user) -> !component.isArchived()
    );
    return (spec, user, overrideSecurityCheck, cacheCollection) -> new ProjectConstantOptionSource<>(spec,
      chooseSupplier(spec, user, overrideSecurityCheck, cacheCollection, myProjectComponentManager::findAll,
        project -> myProjectComponentManager.findAllForProject(project.getId())),
      myProjectComponentManager::getProjectComponent, myProjectComponentManager::findByComponentNameCaseInSensitive,
      component -> component.isArchived() ? "s.w.options.group.components.archived" : null,
      combineFilters(createFilter(filters, spec, user), overrideSecurityCheck, component -> isProjectVisible(myProjectManager.getProjectObj(component.getProjectId()), user)),
      optionalValidation(spec, pc -> Objects.equals(pc.getProjectId(), spec.getProjectId())),
      "s.w.planning-task.components.placeholder");
  }

  private OptionSourceFactory<Sprint> createSprintFactory() {
    // Resolved once when the factory is built in the constructor, not on each getOptionSource
    // call.
    final SprintServicesWrapper ssw = myGreenHopperIntegration.getSprintServicesWrapper();
    final Map<String, BiPredicate<Sprint, ApplicationUser>> filters = ImmutableMap.of(
      EXCLUDE_INACTIVE, (sprint, user) -> !sprint.isClosed()
    );
    // Every sprint is supplied regardless of project. Project visibility is handed over as a
    // deferred check on the spec's project, evaluated whenever SprintOptionSource calls it.
    return (spec, user, overrideSecurityCheck, cacheCollection) -> new SprintOptionSource(spec, maybeCache(cacheCollection, ssw::getAllSprints),
      createFilter(filters, spec, user), ssw, myGreenHopperIntegration, mySuggestedSprintBoardsService, user,
      () -> isProjectVisible(myProjectManager.getProjectObj(spec.getProjectId()), user));
  }

  /**
   * CHECK_CREATE_ISSUES requires the CREATE_ISSUES permission and CHECK_STRUCTURE_CONFIG requires
   * the project to be enabled in the structure configuration. Without override, every project must
   * also pass isProjectVisible.
   */
  private OptionSourceFactory<Project> createProjectFactory() {
    final Map<String, BiPredicate<Project, ApplicationUser>> filters = ImmutableMap.of(
      CHECK_CREATE_ISSUES, (p, u) -> myPermissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, p, u),
      CHECK_STRUCTURE_CONFIG, (p, u) -> myStructureConfiguration.isProjectEnabled(p),
      EXCLUDE_INACTIVE, (p, u) -> !p.isArchived()
    );
    // Builds a fresh list on each call, active projects first and then archived ones, sized to
    // their exact combined count.
    final Supplier<Collection<Project>> allProjectsIncludingArchived = () -> {
      final List<Project> active = myProjectManager.getProjects();
      final List<Project> inactive = myProjectManager.getArchivedProjects();
      List<Project> total = new ArrayList<>(active.size() + inactive.size());
      total.addAll(active);
      total.addAll(inactive);
      return total;
    };
    return (spec, user, overrideSecurityCheck, cacheCollection) -> new ProjectOptionSource(spec,
      maybeCache(cacheCollection, spec.isFiltered(EXCLUDE_INACTIVE) ? myProjectManager::getProjects : allProjectsIncludingArchived),
      combineFilters(createFilter(filters, spec, user), overrideSecurityCheck, project -> isProjectVisible(project, user)),
      myProjectManager, myAvatarService, myRecentsSearchService, myI18nHelper, user);
  }

  private OptionSourceFactory<ApplicationUser> createUserFactory() {
    // All application users are supplied. Narrowing comes from createUserFilter, and no project
    // visibility predicate is combined here.
    return (spec, user, overrideSecurityCheck, cacheCollection) -> new UserOptionSource(spec, maybeCache(cacheCollection, myUserManager::getAllApplicationUsers), createUserFilter(spec),
      myUserManager, myUserSearchService, myRecentsSearchService, myGlobalPermissionManager, user);
  }

  private OptionSourceFactory<Group> createGroupFactory() {
    // All groups are supplied with no filter; neither the spec's flags nor the security override
    // affect the result.
    return (spec, user, u, cacheCollection) -> new GroupOptionSource(spec, maybeCache(cacheCollection, myGroupManager::getAllGroups), null, myGroupManager);
  }

  private OptionSourceFactory<Option> createFieldOptionFactory() {
    final Map<String, BiPredicate<Option, ApplicationUser>> filters = ImmutableMap.of(
      EXCLUDE_INACTIVE, (o, u) -> !Boolean.TRUE.equals(o.getDisabled())
    );

    // Chooses the supplier shape per spec. With no customField value it returns every option via
    // getAllOptions. With an unknown field id it returns an empty supplier. Otherwise it resolves
    // the field's relevant config lazily inside the returned supplier.
    BiFunction<OptionSourceSpec, ApplicationUser, Supplier<Collection<Option>>> fsco = (spec, user) -> {
      final Map<String, Object> filters1 = spec.getFilters();
      String fieldId = StructureUtil.getSingleString(filters1.get(CUSTOM_FIELD));
      if (fieldId == null) {
        return myOptionsManager::getAllOptions;
      }
      final CustomField field = myCustomFieldManager.getCustomFieldObject(fieldId);
      if (field == null) {
        return Collections::emptyList;
      }
      final String issueTypeId = StructureUtil.getSingleString(filters1.get(ISSUE_TYPE_ID));
      return () -> {
        // The project id is passed only when that project is visible to the user; otherwise the
        // context gets a null project, and issueTypeId may also be null.
        final FieldConfig fieldConfig = field.getRelevantConfig(new IssueContextImpl(
          isProjectVisible(myProjectManager.getProjectObj(spec.getProjectId()), user) ? spec.getProjectId(): null,
          issueTypeId));
        final Options options = myOptionsManager.getOptions(fieldConfig);
        // A null Options result becomes an empty list, so callers never receive null.
        return options == null ? Collections.emptyList() : options;
      };
    };
    return (spec, user, u, cacheCollection) -> new CustomFieldOptionOptionSource(spec, maybeCache(cacheCollection, fsco.apply(spec, user)),
      createFilter(filters, spec, user));
  }

  /**
   * Keeps the predicates whose flag is set in the spec and captures the user for them. For
   * example, a project spec with excludeInactive and checkCreateIssues set keeps both, and a
   * project passes only if it is unarchived and the user may create issues in it. Returns null
   * when no flag is set, which callers treat as no filtering.
   */
  private <T> Predicate<T> createFilter(Map<String, BiPredicate<T, ApplicationUser>> predicates, OptionSourceSpec spec, ApplicationUser user) {
    final List<BiPredicate<T, ApplicationUser>> pbs = predicates.entrySet().stream()
      .filter(e -> spec.isFiltered(e.getKey()))
      .map(Map.Entry::getValue)
      .collect(Collectors.toList());
    if (pbs.isEmpty()) {
      return null;
    }
    return value -> pbs.stream().allMatch(predicate -> predicate.test(value, user));
  }

  private Predicate<ApplicationUser> createUserFilter(OptionSourceSpec spec) {
    // EXCLUDE_INACTIVE keeps only active users.
    final Predicate<ApplicationUser> inactiveFilter = spec.isFiltered(EXCLUDE_INACTIVE) ? ApplicationUser::isActive : null;
    Predicate<ApplicationUser> assignableFilter = null;
    // CHECK_ASSIGNABLE applies only with a project id that resolves to a project; with no project
    // id the flag is silently ignored.
    if (spec.isFiltered(CHECK_ASSIGNABLE) && spec.getProjectId() != null) {
      Project project = myProjectManager.getProjectObj(spec.getProjectId());
      if (project != null) {
        assignableFilter = u -> myPermissionManager.hasPermission(ProjectPermissions.ASSIGNABLE_USER, project, u);
      }
    }
    // ANDs the non-null predicates, and yields null when neither flag produced one.
    return Stream.of(inactiveFilter, assignableFilter).filter(Objects::nonNull).reduce(Predicate::and).orElse(null);
  }


  /**
   * When the spec has no project, the project-independent supplier is used only under override;
   * otherwise the result is empty. When the spec has a project, it is looked up once here and an
   * unknown id gives an empty supplier. The visibility check is deferred into the supplier, so
   * with caching it runs once at first use. For example, projectId 10 that resolves to a project
   * the user cannot browse, without override, yields an empty list.
   */
  private <T> Supplier<Collection<T>> chooseSupplier(OptionSourceSpec spec, ApplicationUser user,
    boolean overrideSecurityCheck, boolean cacheCollection, Supplier<Collection<T>> projectIndependent, Function<Project, Collection<T>> projectDependent)
  {
    final Supplier<Collection<T>> supplier;
    Long projectId = spec.getProjectId();
    if (projectId == null) {
      supplier = overrideSecurityCheck ? projectIndependent : Collections::emptyList;
    } else {
      Project project = myProjectManager.getProjectObj(projectId);
      supplier = project == null ? Collections::emptyList : () -> {
        if (overrideSecurityCheck || isProjectVisible(project, user)) {
          return projectDependent.apply(project);
        }
        return Collections.emptyList();
      };
    }
    return maybeCache(cacheCollection, supplier);
  }

  private <T> Predicate<T> optionalValidation(OptionSourceSpec spec, Predicate<T> validation) {
    // With no project in the spec there is nothing to check membership against, so null means no
    // validation.
    return spec.getProjectId() == null ? null : validation;
  }

  /**
   * Requires a non-null project, the VIEW_ISSUES project action and BROWSE_PROJECTS; all three
   * must hold.
   */
  private boolean isProjectVisible(Project project, ApplicationUser user) {
    final ProjectAction projectAction = ProjectAction.VIEW_ISSUES;
    return project != null && projectAction.hasPermission(myPermissionManager, user, project)
      && myPermissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user);
  }

  /**
   * Without caching, the supplier is returned as is and recomputes on every call.
   */
  private <T> Supplier<T> maybeCache(boolean cacheCollection, Supplier<T> supplier) {
    return cacheCollection ? StrongLazyReference.create(supplier) : supplier;
  }

  /**
   * Under override, only the spec filter applies, and it may be null. Otherwise the security check
   * always applies, alone or ANDed after the spec filter.
   */
  private <T> Predicate<T> combineFilters(Predicate<T> filter, boolean overrideSecurityCheck, Predicate<T> securityCheck) {
    if (overrideSecurityCheck) {
      return filter;
    }
    if (filter == null) {
      return securityCheck;
    }
    return filter.and(securityCheck);
  }

  /**
   * Each implementation receives the arguments passed to getOptionSource unchanged.
   */
  private interface OptionSourceFactory<T> {
    TypedOptionSource<T> getOptionSource(OptionSourceSpec spec, ApplicationUser user, boolean overrideSecurityCheck, boolean cacheCollection);
  }
}
