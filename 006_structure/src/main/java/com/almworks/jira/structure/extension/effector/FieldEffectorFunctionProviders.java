/*
 * Builds a fixed, ordered table of field effector providers and answers, for a given Jira system
 * or custom field, which provider can turn attribute values into issue-changing effects. Each
 * provider pairs effect factories from CoreEffects (or similar single-method helpers) with a way
 * to read the attribute value: either a raw format such as text, number, time or duration, or a
 * text lookup plus an item resolver that yields Jira objects. getProvider goes through a local
 * cache keyed by field id, whose loader resolves the field with FieldManager and keeps the first
 * provider in the table that accepts it. The private helpers below supply those lookups, turning
 * names, keys or item identities into users, versions, components, options, constants, teams,
 * sprints, issues, projects and groups.
 */
package com.almworks.jira.structure.extension.effector;

import com.almworks.jira.structure.StructureDateTimeService;
import com.almworks.jira.structure.agile.Sprint;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.effectprovider.PortfolioTeamCustomFieldEffectProvider;
import com.almworks.jira.structure.extension.ScriptRunnerUtil;
import com.almworks.jira.structure.extension.item.ExprEnabledStructureItemType;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.ValueTextConverter;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.portfolio.PortfolioIntegration;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.TextCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.ReadOnlyCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.AffectedVersionsSystemField;
import com.atlassian.jira.issue.fields.AssigneeSystemField;
import com.atlassian.jira.issue.fields.ComponentsSystemField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.DescriptionSystemField;
import com.atlassian.jira.issue.fields.DueDateSystemField;
import com.atlassian.jira.issue.fields.EnvironmentSystemField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.FixVersionsSystemField;
import com.atlassian.jira.issue.fields.LabelsSystemField;
import com.atlassian.jira.issue.fields.OriginalEstimateSystemField;
import com.atlassian.jira.issue.fields.PrioritySystemField;
import com.atlassian.jira.issue.fields.ReporterSystemField;
import com.atlassian.jira.issue.fields.ResolutionSystemField;
import com.atlassian.jira.issue.fields.StatusSystemField;
import com.atlassian.jira.issue.fields.SummarySystemField;
import com.atlassian.jira.issue.fields.TimeEstimateSystemField;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.function.LongUnaryOperator;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the Jira managers used by the value lookups, the ordered provider table and the per-field
 * cache built over it; one instance serves all fields, and its lookup helpers read the current
 * user where needed at call time.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class FieldEffectorFunctionProviders {
  private static final Logger logger = LoggerFactory.getLogger(FieldEffectorFunctionProviders.class);

  // Converts a millisecond timestamp straight to a Date with no time zone correction, passing null
  // through as null; used as is for date-time custom fields and as the fallback of
  // createDateShiftFunction.
  private static final Function<Long, Date> LONG_TO_DATE = l -> l == null ? null : new Date(l);

  // Default upper bound on cached field entries; the dark feature "structure.atfe.cache.maxSize"
  // can override it when the cache is built.
  private static final int CACHE_MAX_SIZE = 10000;
  // The provider table below is a field initializer and so runs before the constructor body sets
  // these managers, but it only holds method references bound to this, so the managers are read
  // when a lookup is invoked, after construction has finished.
  private final UserManager myUserManager;
  private final IssueManager myIssueManager;
  private final ConstantsManager myConstantsManager;
  private final ProjectComponentManager myProjectComponentManager;
  private final VersionManager myVersionManager;
  private final OptionsManager myOptionsManager;
  private final GroupManager myGroupManager;
  private final ProjectManager myProjectManager;
  private final TimeZoneManager myTimeZoneManager;
  private final PortfolioIntegration myPortfolioIntegration;
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final ExtensionService myExtensionService;
  private final ValueTextConverter myValueTextConverter;

  // Keyed by field id; the value is an Optional so that unknown field ids and fields no provider
  // accepts are cached as empty rather than loaded again on every request.
  private final Cache<String, Optional<FieldEffectorFunctionProvider<?>>> myEffectorFunctionProviderCache;

  // Order matters, because the cache loader keeps the first provider whose isFieldSupported
  // accepts the field. Several entries share a field class and are told apart only by a predicate:
  // VersionCFType and MultiGroupCFType each appear twice, split on isMultiple, and the broad
  // CustomFieldType entries for issue pickers, teams and sprints rely on their own predicates. In
  // the four-argument getValueAs calls, the arguments are a lookup from text, a resolver for item
  // identities, a filter on identities and a message key. The team entry's filter rejects every
  // identity, while the label entries accept any identity, map it with itemToString and pass a
  // null message key. The sprint lambda hands CoreEffects.setSprint the sprint id, or null when no
  // sprint was found.
  private final List<FieldEffectorFunctionProvider<?>> myEffectorFunctionProviders =
    Arrays.asList(
      //Issue Field Providers
      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateEffectFunction<ApplicationUser>) CoreEffects::assignIssue)
        .getValueAs(this::findUser, this::resolveItem, CoreIdentities::isUser, "s.ext.effect.error.no-user")
        .writeToSystemField(AssigneeSystemField.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateEffectFunction<ApplicationUser>) CoreEffects::setIssueReporter)
        .getValueAs(this::findUser, this::resolveItem, CoreIdentities::isUser, "s.ext.effect.error.no-user")
        .writeToSystemField(ReporterSystemField.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateEffectFunction<Priority>) CoreEffects::setIssuePriority)
        .getValueAs(this::getFirstPriority, this::resolveItem, CoreIdentities::isPriority, "s.ext.effect.error.no-priority")
        .writeToSystemField(PrioritySystemField.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateEffectFunction<Status>) CoreEffects::setIssueStatus)
        .getValueAs(this::getFirstStatus, this::resolveItem, CoreIdentities::isStatus, "s.ext.effect.error.no-status")
        .writeToSystemField(StatusSystemField.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateEffectFunction<Resolution>) CoreEffects::setIssueResolution)
        .getValueAs(this::getFirstResolution, this::resolveItem, CoreIdentities::isResolution, "s.ext.effect.error.no-resolution")
        .writeToSystemField(ResolutionSystemField.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateEffectFunction<String>) CoreEffects::setIssueDescription)
        .getValueAs(ValueFormat.TEXT)
        .writeToSystemField(DescriptionSystemField.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateEffectFunction<String>) CoreEffects::setIssueEnvironment)
        .getValueAs(ValueFormat.TEXT)
        .writeToSystemField(EnvironmentSystemField.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateEffectFunction<String>) CoreEffects::setIssueSummary)
        .getValueAs(ValueFormat.TEXT)
        .writeToSystemField(SummarySystemField.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateEffectFunction<Date>) CoreEffects::setIssueDueDate)
        .getValueAs(ValueFormat.TIME, this::createDateShiftFunction)
        .writeToSystemField(DueDateSystemField.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateEffectFunction<Long>) CoreEffects::setRemainingEstimate)
        .getValueAs(ValueFormat.DURATION)
        .writeToSystemField(TimeEstimateSystemField.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateEffectFunction<Long>) CoreEffects::setOriginalEstimate)
        .getValueAs(ValueFormat.DURATION)
        .writeToSystemField(OriginalEstimateSystemField.class)
        .build(),

      FieldEffectorFunctionProvider.multiValuedBuilder(
        CoreEffects::addIssueLabels, CoreEffects::removeIssueLabels, CoreEffects::setIssueLabels)
        .getValueAs(Function.identity(), this::itemToString, id -> true, null)
        .writeToSystemField(LabelsSystemField.class)
        .build(),

      FieldEffectorFunctionProvider.multiValuedBuilder(
        CoreEffects::addIssueComponents, CoreEffects::removeIssueComponents, CoreEffects::setIssueComponents)
        .getValueAs(this::getFirstComponent, this::resolveItem, CoreIdentities::isComponent, "s.ext.effect.error.no-component")
        .writeToSystemField(ComponentsSystemField.class)
        .build(),

      FieldEffectorFunctionProvider.multiValuedBuilder(
        CoreEffects::addIssueAffectedVersions, CoreEffects::removeIssueAffectedVersions, CoreEffects::setIssueAffectedVersions)
        .getValueAs(this::getFirstVersion, this::resolveItem, CoreIdentities::isVersion, "s.ext.effect.error.no-version")
        .writeToSystemField(AffectedVersionsSystemField.class)
        .build(),

      FieldEffectorFunctionProvider.multiValuedBuilder(
        CoreEffects::addIssueFixVersions, CoreEffects::removeIssueFixVersions, CoreEffects::setIssueFixVersions)
        .getValueAs(this::getFirstVersion, this::resolveItem, CoreIdentities::isVersion, "s.ext.effect.error.no-version")
        .writeToSystemField(FixVersionsSystemField.class)
        .build(),

      //Custom Field Providers
      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateCustomFieldEffectFunction<String>) CoreEffects::setTextCustomField)
        .getValueAs(ValueFormat.TEXT)
        .writeToCustomField(TextCustomFieldType.class, type -> !(type instanceof ReadOnlyCFType))
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateCustomFieldEffectFunction<Number>) CoreEffects::setNumberCustomField)
        .getValueAs(ValueFormat.NUMBER)
        .writeToCustomField(NumberCFType.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateCustomFieldEffectFunction<ApplicationUser>) CoreEffects::setSingleUserCustomField)
        .getValueAs(this::findUser, this::resolveItem, CoreIdentities::isUser, "s.ext.effect.error.no-user")
        .writeToCustomField(UserCFType.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateCustomFieldEffectFunction<Project>) CoreEffects::setProjectPickerCustomField)
        .getValueAs(this::getProject, this::resolveItem, CoreIdentities::isProject, "s.ext.effect.error.no-project")
        .writeToCustomField(ProjectCFType.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateCustomFieldEffectFunction<Version>) CoreEffects::setSingleVersionCustomField)
        .getValueAs(this::getFirstProjectVersion, this::resolveItem, CoreIdentities::isVersion, "s.ext.effect.error.no-version")
        .writeToCustomField(VersionCFType.class, type -> !type.isMultiple())
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateCustomFieldEffectFunction<Option>) CoreEffects::setSingleSelectCustomField)
        .getValueAs(this::getFirstOption, this::resolveItem, CoreIdentities::isOption, "s.ext.effect.error.no-option")
        .writeToCustomField(SelectCFType.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateCustomFieldEffectFunction<Option>) CoreEffects::setCascadeCustomField)
        .getValueAs(this::getFirstOption, this::resolveItem, CoreIdentities::isOption, "s.ext.effect.error.no-option")
        .writeToCustomField(CascadingSelectCFType.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateCustomFieldEffectFunction<Date>) CoreEffects::setDateCustomField)
        .getValueAs(ValueFormat.TIME, this::createDateShiftFunction)
        .writeToCustomField(DateCFType.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateCustomFieldEffectFunction<Date>) CoreEffects::setDateTimeCustomField)
        .getValueAs(ValueFormat.TIME, spec -> LONG_TO_DATE)
        .writeToCustomField(DateTimeCFType.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder(ScriptRunnerUtil::setIssuePickerCustomField)
        .getValueAs(this::getIssue, this::resolveItem, CoreIdentities::isIssue, "s.ext.effect.error.no-issue")
        .writeToCustomField(CustomFieldType.class, ScriptRunnerUtil::isSingleIssuePickerCustomField)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateCustomFieldEffectFunction<Group>) CoreEffects::setSingleGroupCustomField)
        .getValueAs(this::getGroup, this::resolveItem, CoreIdentities::isGroup, "s.ext.effect.error.no-group")
        .writeToCustomField(MultiGroupCFType.class, type -> !type.isMultiple())
        .build(),

      //Multi-select fields
      FieldEffectorFunctionProvider.multiValuedBuilder(CoreEffects::addCustomFieldVersions, CoreEffects::removeCustomFieldVersions, CoreEffects::setCustomFieldVersions)
        .getValueAs(this::getFirstProjectVersion, this::resolveItem, CoreIdentities::isVersion, "s.ext.effect.error.no-version")
        .writeToCustomField(VersionCFType.class, VersionCFType::isMultiple)
        .build(),

      FieldEffectorFunctionProvider.multiValuedBuilder(CoreEffects::addCustomFieldOptions, CoreEffects::removeCustomFieldOptions, CoreEffects::setCustomFieldOptions)
        .getValueAs(this::getFirstOption, this::resolveItem, CoreIdentities::isOption, "s.ext.effect.error.no-option")
        .writeToCustomField(MultiSelectCFType.class)
        .build(),

      FieldEffectorFunctionProvider.multiValuedBuilder(CoreEffects::addCustomFieldGroups, CoreEffects::removeCustomFieldGroups, CoreEffects::setCustomFieldGroups)
        .getValueAs(this::getGroup, this::resolveItem, CoreIdentities::isGroup, "s.ext.effect.error.no-group")
        .writeToCustomField(MultiGroupCFType.class, MultiGroupCFType::isMultiple)
        .build(),

      FieldEffectorFunctionProvider.multiValuedBuilder(CoreEffects::addCustomFieldLabels, CoreEffects::removeCustomFieldLabels, CoreEffects::setCustomFieldLabels)
        .getValueAs(Function.identity(), this::itemToString, id -> true, null)
        .writeToCustomField(LabelsCFType.class)
        .build(),

      FieldEffectorFunctionProvider.multiValuedBuilder(CoreEffects::addCustomFieldUsers, CoreEffects::removeCustomFieldUsers, CoreEffects::setCustomFieldUsers)
        .getValueAs(this::findUser, this::resolveItem, CoreIdentities::isUser, "s.ext.effect.error.no-user")
        .writeToCustomField(MultiUserCFType.class)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((FieldEffectorFunctionProvider.CreateCustomFieldEffectFunction<PortfolioIntegration.Team>) PortfolioTeamCustomFieldEffectProvider::setTeamCustomField)
        .getValueAs(this::getFirstTeam, this::resolveItem, itemId -> false, "s.ext.effect.error.no-team")
        .writeToCustomField(CustomFieldType.class, PortfolioIntegration::isTeamCustomField)
        .build(),

      FieldEffectorFunctionProvider.singleValuedBuilder((issue, cf, sprint) -> CoreEffects.setSprint(issue, sprint != null ? sprint.getSprintId() : null))
        .getValueAs(this::getFirstSprint, this::resolveItem, CoreIdentities::isSprint, "s.ext.effect.error.no-sprint")
        .writeToCustomField(CustomFieldType.class, GreenHopperIntegration::isSprintField)
        .build()
    );

  // Only stores collaborators. fieldManager is never kept in a field and is used only inside the
  // cache loader, while syncToolsFactory is used once to build the cache.
  public FieldEffectorFunctionProviders(
    FieldManager fieldManager,
    UserManager userManager,
    IssueManager issueManager,
    ConstantsManager constantsManager,
    ProjectComponentManager projectComponentManager,
    VersionManager versionManager,
    OptionsManager optionsManager,
    GroupManager groupManager,
    ProjectManager projectManager,
    TimeZoneManager timeZoneManager,
    PortfolioIntegration portfolioIntegration,
    GreenHopperIntegration greenHopperIntegration,
    ExtensionService extensionService,
    ValueTextConverter valueTextConverter,
    SyncToolsFactory syncToolsFactory
  ) {
    myUserManager = userManager;
    myIssueManager = issueManager;
    myConstantsManager = constantsManager;
    myProjectComponentManager = projectComponentManager;
    myVersionManager = versionManager;
    myOptionsManager = optionsManager;
    myGroupManager = groupManager;
    myProjectManager = projectManager;
    myTimeZoneManager = timeZoneManager;
    myPortfolioIntegration = portfolioIntegration;
    myGreenHopperIntegration = greenHopperIntegration;
    myExtensionService = extensionService;
    myValueTextConverter = valueTextConverter;

    // Creates a local, slowly expiring cache whose timeout setting is named
    // "structure.atfe.cache.timeout". Its maximum size is the dark-feature value, or 10000 when
    // that value is not set.
    myEffectorFunctionProviderCache = syncToolsFactory.getLocalCache("attribute-to-field-effector-function-providers",
      LocalCacheSettings.fromCommon(CommonCacheSettings.slowlyExpiring("structure.atfe.cache.timeout")
        .maximumSize(DarkFeatures.getInteger("structure.atfe.cache.maxSize", CACHE_MAX_SIZE))),
      key -> {
        // An id that FieldManager cannot resolve gives an empty Optional, which is then cached
        // like a normal result.
        Field field = fieldManager.getField(key);
        if (field == null) {
          return Optional.empty();
        }

        // Scans the table in declaration order. With no match the result is empty, and getProvider
        // turns that into null.
        return myEffectorFunctionProviders.stream()
          .filter(p -> p.isFieldSupported(field))
          .findFirst();
      }
    );
  }

  // Returns null in three cases: no provider supports the field, the id is unknown, or the cache
  // load throws a LoadException, which is logged as a warning. field must be non-null, because its
  // id is read before any lookup.
  public FieldEffectorFunctionProvider<?> getProvider(Field field) {
    try {
      return myEffectorFunctionProviderCache.get(field.getId()).orElse(null);
    } catch (Cache.LoadException e) {
      logger.warn("Cannot load field " + field.getId(), e);
      return null;
    }
  }

  // Chooses how a TIME attribute value becomes a Date for date-only fields such as the due date
  // and date custom fields. Only a spec that is date-shifted and has TIME format gets a
  // correction; anything else gets the plain LONG_TO_DATE conversion.
  private Function<Long, Date> createDateShiftFunction(AttributeSpec<Long> spec) {
    if (!AttributeUtil.isDateShifted(spec) || !ValueFormat.TIME.equals(spec.getFormat())) {
      return LONG_TO_DATE;
    }

    // The user and time zone are read when this method runs, not when the returned function is
    // later applied, so the correction is fixed to the user current at that moment.
    ApplicationUser user = StructureAuth.getUser();

    TimeZone userTZ = myTimeZoneManager.getTimeZoneforUser(user);
    // Builds an operator that moves a timestamp from the user's time zone into the JVM time zone,
    // so the Date that Jira stores reflects the day as the user sees it.
    LongUnaryOperator correctionFunction = StructureDateTimeService.getTimestampCorrectionFunctionToJVMTZ(userTZ);

    // Null timestamps stay null, as in LONG_TO_DATE. Any other value is corrected first and then
    // wrapped in a Date.
    return timestamp -> timestamp == null
      ? null
      : new Date(correctionFunction.applyAsLong(timestamp));
  }

  // Accepts either a user key or a username. The key lookup runs first, so if the text is one
  // user's key and another user's name, the user with that key is returned. The method returns
  // null when neither lookup finds anyone.
  @Nullable
  private ApplicationUser findUser(@Nullable String keyOrName) {
    @Nullable ApplicationUser byKey = myUserManager.getUserByKey(keyOrName);
    if (byKey != null) {
      return byKey;
    }

    return myUserManager.getUserByName(keyOrName);
  }

  // Used for version custom fields, which need the field's context. Example: "1.0" exists in
  // projects 10 and 20 and the field is associated with project 20, so the version from project 20
  // is chosen. If no matching version belongs to an associated project, including when the field
  // has no associated projects, the first version returned by VersionManager is used.
  private Version getFirstProjectVersion(String name, CustomField customField) {
    Collection<Version> versions = myVersionManager.getVersionsByName(name);

    if (versions.isEmpty()) {
      return null;
    }

    Set<Long> projectIds = customField.getAssociatedProjectObjects().stream().map(Project::getId).collect(Collectors.toSet());

    // Prefer a version from one of the field's projects, otherwise take any version with that name
    return versions.stream().filter(v -> projectIds.contains(v.getProjectId())).findFirst().orElseGet(() -> versions.iterator().next());
  }

  // Used for the system Affects and Fix Version fields, where no field context is available. Among
  // versions with this name in several projects, the first in VersionManager's order wins,
  // whatever the issue's project.
  private Version getFirstVersion(String name) {
    Collection<Version> versions = myVersionManager.getVersionsByName(name);
    if (versions.isEmpty()) {
      return null;
    }

    return versions.iterator().next();
  }

  // The name match is case-insensitive, so "backend" can select a component named "Backend". When
  // several projects have such a component, the first one returned wins.
  private ProjectComponent getFirstComponent(String name) {
    Collection<ProjectComponent> components = myProjectComponentManager.findByComponentNameCaseInSensitive(name);
    if (components.isEmpty()) {
      return null;
    }

    return components.iterator().next();
  }

  // Options with this value may belong to many custom fields. Only an option whose related field
  // id equals this field's id is returned, so a value that exists only in another field's options
  // gives null rather than that other field's option.
  private Option getFirstOption(String name, CustomField customField) {
    final List<Option> options = myOptionsManager.findByOptionValue(name);
    if (options.isEmpty()) {
      return null;
    }

    final String fieldId = customField.getId();

    return options.stream().filter((o) -> java.util.Objects.equals(fieldId, o.getRelatedCustomField().getFieldId())).findFirst().orElse(null);
  }

  private Group getGroup(String name) {
    return myGroupManager.getGroup(name);
  }

  private Issue getIssue(String key) {
    return myIssueManager.getIssueObject(key);
  }

  private Project getProject(String key) {
    return myProjectManager.getProjectByCurrentKey(key);
  }

  private Priority getFirstPriority(String name) {
    return getFirstConstant(myConstantsManager.getPriorities(), name);
  }

  private Status getFirstStatus(String name) {
    return getFirstConstant(myConstantsManager.getStatuses(), name);
  }

  private Resolution getFirstResolution(String name) {
    return getFirstConstant(myConstantsManager.getResolutions(), name);
  }

  // Shared by the priority, status and resolution lookups. It needs an exact, case-sensitive name
  // match, and when two constants share a name the first in the manager's order is returned.
  private <C extends IssueConstant> C getFirstConstant(Collection<C> constants, String name) {
    return constants.stream().filter(c -> Objects.equals(name, c.getName())).findFirst().orElse(null);
  }

  // Scans every team known to the portfolio integration and returns the first whose title equals
  // the text exactly, or null when none does.
  @Nullable
  private PortfolioIntegration.Team getFirstTeam(String valueToParse) {
    return myPortfolioIntegration.getTeams().stream()
      .filter(team -> Objects.equals(valueToParse, team.getTitle()))
      .findFirst()
      .orElse(null);
  }

  // Candidates are only the sprints that findActiveSprintsByName returns for the current user. The
  // extra filter keeps just exact, case-sensitive name matches among them, and the first of these
  // is returned.
  @Nullable
  private Sprint getFirstSprint(String valueToParse) {
    return myGreenHopperIntegration.getSprintServicesWrapper()
      .findActiveSprintsByName(StructureAuth.getUser(), valueToParse).stream()
      .filter(sprint -> Objects.equals(valueToParse, sprint.getName()))
      .findFirst()
      .orElse(null);
  }

  // Finds the item type registered for the identity's type and asks it for the item. It returns
  // null when the type is not registered or the item is not accessible. The cast to T is unchecked
  // because of erasure, so an item of another class fails only where the caller uses it as T.
  private <T> T resolveItem(ItemIdentity itemId) {
    StructureItemType<?> type = myExtensionService.getStructureItemTypes().getItemType(itemId.getItemType());
    if (type == null) {
      return null;
    }
    return (T) type.accessItem(itemId);
  }

  // Turns an item identity into label text for the label providers. It returns null when the item
  // type is unknown or the item cannot be accessed.
  private String itemToString(ItemIdentity itemId) {
    StructureItemType<?> type = myExtensionService.getStructureItemTypes().getItemType(itemId.getItemType());
    if (type == null) {
      return null;
    }

    Object item = type.accessItem(itemId);
    if (item == null) {
      return null;
    }

    // Item types that support expressions supply their own display text. Any other item is
    // rendered by ValueTextConverter with a null second argument.
    if (type instanceof ExprEnabledStructureItemType) {
      return ((ExprEnabledStructureItemType) type).getDisplayText(item);
    }

    return myValueTextConverter.getText(item, null);
  }
}
