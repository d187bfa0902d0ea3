/*
 * Maps Jira field ids to FieldInformation descriptors. Each descriptor ties a system field id or a
 * custom field type to the ways the field is handled: read from an issue, changed through stored
 * effects, parsed from text or item identities, turned into a value format, read back from change
 * history and matched to Structure field types. The constructor builds one fixed, ordered list of
 * descriptors. Each getFieldInformation overload ends in a local cache whose loader looks up the
 * Field and takes the first descriptor in that list that supports it. The private helpers are
 * passed into the descriptors as method references to turn names and item identities into Jira
 * objects. clearCaches empties only the resolution cache, so lookups are rebuilt from the same
 * list on their next use.
 */
package com.almworks.jira.structure.extension.field;

import com.almworks.structure.commons.agile.Sprint;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.effectprovider.singlevalue.PortfolioTeamCustomFieldEffectProvider;
import com.almworks.jira.structure.extension.ScriptRunnerUtil;
import com.almworks.jira.structure.extension.field.parser.ParserContext;
import com.almworks.jira.structure.extension.item.ExprEnabledStructureItemType;
import com.almworks.jira.structure.integration.EpicSumUpIntegration;
import com.almworks.jira.structure.integration.insight.InsightIntegrationSupplier;
import com.almworks.jira.structure.integration.insight.InsightObject;
import com.almworks.jira.structure.integration.insight.InsightUtils;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskIntegrationSupplier;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.almworks.jira.structure.util.ValueTextConverter;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.portfolio.PortfolioIntegration;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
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
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.Named;
import com.atlassian.servicedesk.api.requesttype.RequestType;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements CachingComponent so that a cache reset reaches the field-id resolution cache. The
 * descriptor list itself is built once and never changes after construction.
 */
public class FieldInformationProvider implements CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(FieldInformationProvider.class);
  /**
   * Default cap on cached field-id resolutions. It applies only when the
   * "structure.atfe.cache.maxSize" dark feature gives no integer of its own.
   */
  private static final int CACHE_MAX_SIZE = 10000;
  /**
   * Converts Jira's second-based time tracking values to milliseconds and passes null through, so
   * an issue with no estimate yields null rather than 0. For example, an estimate of 3600 seconds
   * becomes 3,600,000 ms. It is chained after PARSE_LONG for history values, so both live and
   * historical durations use the same unit.
   */
  private static final Function<Long, Long> SECONDS_TO_MILLIS = v -> v == null ? null : v * 1000L;

  /**
   * Only the services that the private helpers or the sprint effector need are kept as fields. The
   * other injected managers are captured by the lambdas and method references built in the
   * constructor, or are used once while it runs.
   */
  private final UserManager myUserManager;
  private final VersionManager myVersionManager;
  private final OptionsManager myOptionsManager;
  private final PortfolioIntegration myPortfolioIntegration;
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final ExtensionService myExtensionService;
  private final ValueTextConverter myValueTextConverter;

  /**
   * Maps a field id string to its descriptor. The value is an Optional so that a field with no
   * matching descriptor, or an id FieldManager does not know, is stored as an ordinary empty
   * result instead of null.
   */
  private final Cache<String, Optional<FieldInformation<?>>> myFieldInformationResolutionCache;
  /**
   * Ordered list of every descriptor. The cache loader scans it front to back and takes the first
   * entry that supports a field, so the order decides which entry wins when several could match.
   */
  private final List<FieldInformation<?>> myFieldInformationList;

  /**
   * Builds a lookup from name to a Named constant, such as a priority, status or resolution. The
   * supplier is called again on every lookup, so each call sees the current constants and does a
   * linear scan. Matching uses Objects.equals, so it is exact and case-sensitive. When several
   * constants share a name, the first one in supplier order is returned. With no match, the result
   * is null, and the attribute parser then reports the given error key.
   */
  private static <T extends Named> Function<String, T> first(Supplier<Collection<T>> allVariants) {
    return (String name) -> allVariants.get().stream().filter(c -> Objects.equals(name, c.getName())).findFirst().orElse(null);
  }

  /**
   * Assembles all field descriptors and the resolution cache. Nothing is looked up from Jira here
   * except the cache instance and the eagerly bound method-reference receivers described below, so
   * the cost of matching fields is paid lazily on first lookup.
   */
  public FieldInformationProvider(FieldManager fieldManager, UserManager userManager, AttachmentManager attachmentManager,
      IssueManager issueManager, ConstantsManager constantsManager, ProjectComponentManager projectComponentManager, VersionManager versionManager,
      OptionsManager optionsManager, GroupManager groupManager, ProjectManager projectManager, PortfolioIntegration portfolioIntegration,
      GreenHopperIntegration greenHopperIntegration, EpicSumUpIntegration epicSumUpIntegration,
      ServiceDeskIntegrationSupplier serviceDeskIntegrationSupplier, ExtensionService extensionService,
      ValueTextConverter valueTextConverter, SyncToolsFactory syncToolsFactory,
      InsightIntegrationSupplier insightIntegrationSupplier)
  {
    myUserManager = userManager;
    myVersionManager = versionManager;
    myOptionsManager = optionsManager;
    myPortfolioIntegration = portfolioIntegration;
    myGreenHopperIntegration = greenHopperIntegration;
    myExtensionService = extensionService;
    myValueTextConverter = valueTextConverter;

    // Entry order matters because resolution takes the first supported entry. VersionCFType and
    // MultiGroupCFType each appear twice, split by isMultiple, so a field lands on exactly one of
    // the single-valued or multi-valued variants. Bound references such as
    // insightIntegrationSupplier.get()::convertObjectBeans and
    // greenHopperIntegration.getSprintServicesWrapper()::convertSprints evaluate their receiver
    // once, at construction. The service desk lambda calls its supplier on every access.
    // Multi-valued history strings are split on a single space for labels, and on ", " after
    // REMOVE_BRACKETS for versions, options, groups and users. Entries such as creator, issuetype,
    // project, timespent and attachment carry no EffectorSupport.
    myFieldInformationList = Arrays.asList(
      FieldInformation.<ApplicationUser>singleValued()
        .systemField("assignee")
          .add(EffectorSupport.forSystemField(CoreEffects::assignIssue))
          .add(AttributeSupport.forItemValue(this::findUser, this::resolveItem, CoreIdentities::isUser, "s.ext.effect.error.no-user"))
          .add(AccessSupport.forItemValue(Issue::getAssignee))
          .add(ValueFormatSupport.forItemValue(CoreIdentities::user))
          .add(HistorySupport.forValue(userManager::getUserByKey))
          .add(StructureFieldMatching.forInfo(StructureFieldTypeInfo.SINGLE_USER))
        .build(),

      FieldInformation.<ApplicationUser>singleValued()
        .systemField("reporter")
          .add(EffectorSupport.forSystemField(CoreEffects::setIssueReporter))
          .add(AttributeSupport.forItemValue(this::findUser, this::resolveItem, CoreIdentities::isUser, "s.ext.effect.error.no-user"))
          .add(AccessSupport.forItemValue(Issue::getReporter))
          .add(ValueFormatSupport.forItemValue(CoreIdentities::user))
          .add(HistorySupport.forValue(userManager::getUserByKey))
          .add(StructureFieldMatching.forInfo(StructureFieldTypeInfo.SINGLE_USER))
        .build(),

      FieldInformation.<Priority>singleValued()
        .systemField("priority")
          .add(EffectorSupport.forSystemField(CoreEffects::setIssuePriority))
          .add(AttributeSupport.forItemValue(first(constantsManager::getPriorities), this::resolveItem, CoreIdentities::isPriority, "s.ext.effect.error.no-priority"))
          .add(AccessSupport.forItemValue(Issue::getPriority))
          .add(ValueFormatSupport.forItemValue(CoreIdentities::priority))
          .add(HistorySupport.forValue(constantsManager::getPriorityObject))
          .add(StructureFieldMatching.forInfo(StructureFieldTypeInfo.PRIORITY))
        .build(),

      FieldInformation.<Status>singleValued()
        .systemField("status")
          .add(EffectorSupport.forSystemField(CoreEffects::setIssueStatus))
          .add(AttributeSupport.forItemValue(first(constantsManager::getStatuses), this::resolveItem, CoreIdentities::isStatus, "s.ext.effect.error.no-status"))
          .add(AccessSupport.forItemValue(Issue::getStatus))
          .add(ValueFormatSupport.forItemValue(CoreIdentities::status))
          .add(HistorySupport.forValue(constantsManager::getStatus))
        .build(),

      FieldInformation.<Resolution>singleValued()
        .systemField("resolution")
          .add(EffectorSupport.forSystemField(CoreEffects::setIssueResolution))
          .add(AttributeSupport.forItemValue(first(constantsManager::getResolutions), this::resolveItem, CoreIdentities::isResolution, "s.ext.effect.error.no-resolution"))
          .add(AccessSupport.forItemValue(Issue::getResolution))
          .add(ValueFormatSupport.forItemValue(CoreIdentities::resolution))
          .add(HistorySupport.forValue(constantsManager::getResolution))
        .build(),

      FieldInformation.<String>singleValued()
        .systemField("description")
          .add(EffectorSupport.forSystemField(CoreEffects::setIssueDescription))
          .add(AttributeSupport.forPlainValue(ValueFormat.TEXT))
          .add(AccessSupport.forPlainValue(Issue::getDescription))
          .add(ValueFormatSupport.forPlainValue())
          .add(HistorySupport.forString(Function.identity()))
          .add(StructureFieldMatching.forInfo(StructureFieldTypeInfo.MULTI_LINE_TEXT))
        .build(),

      FieldInformation.<String>singleValued()
        .systemField("environment")
          .add(EffectorSupport.forSystemField(CoreEffects::setIssueEnvironment))
          .add(AttributeSupport.forPlainValue(ValueFormat.TEXT))
          .add(AccessSupport.forPlainValue(Issue::getEnvironment))
          .add(ValueFormatSupport.forPlainValue())
          .add(HistorySupport.forString(Function.identity()))
          .add(StructureFieldMatching.forInfo(StructureFieldTypeInfo.MULTI_LINE_TEXT))
        .build(),

      FieldInformation.<String>singleValued()
        .systemField("summary")
          .add(EffectorSupport.forSystemField(CoreEffects::setIssueSummary))
          .add(AttributeSupport.forPlainValue(ValueFormat.TEXT))
          .add(AccessSupport.forPlainValue(Issue::getSummary))
          .add(ValueFormatSupport.forPlainValue())
          .add(HistorySupport.forString(Function.identity()))
          .add(StructureFieldMatching.forInfo(StructureFieldTypeInfo.SINGLE_LINE_TEXT))
        .build(),

      FieldInformation.<Date>singleValued()
        .systemField("duedate")
          .add(EffectorSupport.forSystemField(CoreEffects::setIssueDueDate))
          .add(AttributeSupport.forDateValue())
          .add(AccessSupport.forDateValue(Issue::getDueDate))
          .add(ValueFormatSupport.forPlainValue(Date::getTime))
          .add(HistorySupport.forDateValue())
          .add(StructureFieldMatching.forDate())
        .build(),

      FieldInformation.<Long>singleValued()
        .systemField("timeestimate")
          .add(EffectorSupport.forSystemField(CoreEffects::setRemainingEstimate))
          .add(AttributeSupport.forPlainValue(ValueFormat.DURATION))
          .add(AccessSupport.forPlainValue(issue -> SECONDS_TO_MILLIS.apply(issue.getEstimate())))
          .add(ValueFormatSupport.forPlainValue())
          .add(HistorySupport.forValue(HistorySupport.PARSE_LONG.andThen(SECONDS_TO_MILLIS)))
          .add(StructureFieldMatching.forInfo(StructureFieldTypeInfo.DURATION))
        .build(),

      FieldInformation.<Long>singleValued()
        .systemField("timeoriginalestimate")
          .add(EffectorSupport.forSystemField(CoreEffects::setOriginalEstimate))
          .add(AttributeSupport.forPlainValue(ValueFormat.DURATION))
          .add(AccessSupport.forPlainValue(issue -> SECONDS_TO_MILLIS.apply(issue.getOriginalEstimate())))
          .add(ValueFormatSupport.forPlainValue())
          .add(HistorySupport.forValue(HistorySupport.PARSE_LONG.andThen(SECONDS_TO_MILLIS)))
          .add(StructureFieldMatching.forInfo(StructureFieldTypeInfo.DURATION))
        .build(),

      FieldInformation.<Long>singleValued()
        .systemField("timespent")
          .add(AccessSupport.forPlainValue(issue -> SECONDS_TO_MILLIS.apply(issue.getTimeSpent())))
          .add(AttributeSupport.forPlainValue(ValueFormat.DURATION))
          .add(ValueFormatSupport.forPlainValue())
          .add(HistorySupport.forValue(HistorySupport.PARSE_LONG.andThen(SECONDS_TO_MILLIS)))
          .add(StructureFieldMatching.forInfo(StructureFieldTypeInfo.DURATION))
        .build(),

      FieldInformation.<ApplicationUser>singleValued()
        .systemField("creator")
          .add(AccessSupport.forItemValue(Issue::getCreator))
          .add(ValueFormatSupport.forItemValue(CoreIdentities::user))
        .build(),

      FieldInformation.<IssueType>singleValued()
        .systemField("issuetype")
          .add(AccessSupport.forItemValue(Issue::getIssueType))
          .add(ValueFormatSupport.forItemValue(CoreIdentities::issueType))
          .add(HistorySupport.forValue(constantsManager::getIssueType))
        .build(),

      FieldInformation.<Project>singleValued()
        .systemField("project")
          .add(AccessSupport.forItemValue(Issue::getProjectObject))
          .add(ValueFormatSupport.forItemValue(CoreIdentities::project))
          .add(HistorySupport.forValue(HistorySupport.PARSE_LONG.andThen(projectManager::getProjectObj)))
        .build(),

      FieldInformation.<String>singleValued()
        .systemField("comment")
          .add(EffectorSupport.forSystemField(CoreEffects::addIssueComment))
          .add(AttributeSupport.forPlainValue(ValueFormat.TEXT))
        .build(),

      FieldInformation.<Attachment>multiValued()
        .systemField("attachment")
          .add(AccessSupport.forItemValues(Issue::getAttachments))
          .add(ValueFormatSupport.forItemValues(CoreIdentities::attachment))
          .add(HistorySupport.forIncrementalValue(HistorySupport.PARSE_LONG.andThen(attachmentManager::getAttachment)))
        .build(),

      FieldInformation.<String>multiValued()
        .systemField("labels")
          .add(EffectorSupport.forSystemField(CoreEffects::addIssueLabels, CoreEffects::removeIssueLabels, CoreEffects::setIssueLabels))
          .add(AttributeSupport.forItemValues(Function.identity(), this::itemToString, id -> true, null))
          .add(AccessSupport.forItemValues(issue -> convertLabels(issue.getLabels())))
          .add(ValueFormatSupport.forItemValues(CoreIdentities::label))
          .add(HistorySupport.forString(s -> s.split(" "), Function.identity()))
          .add(StructureFieldMatching.forInfoMultiValued(StructureFieldTypeInfo.MULTI_LABEL))
        .build(),

      FieldInformation.<ProjectComponent>multiValued()
        .systemField("components")
          .add(EffectorSupport.forSystemField(CoreEffects::addIssueComponents, CoreEffects::removeIssueComponents, CoreEffects::setIssueComponents))
          .add(AttributeSupport.forItemValues((name, context) -> projectComponentManager.findByComponentName(context.getProjectId(), name), this::resolveItem, CoreIdentities::isComponent, "s.ext.effect.error.no-component"))
          .add(AccessSupport.forItemValues(Issue::getComponents))
          .add(ValueFormatSupport.forItemValues(CoreIdentities::component))
          .add(HistorySupport.forIncrementalValue(HistorySupport.PARSE_LONG.andThen(projectComponentManager::getProjectComponent)))
          .add(StructureFieldMatching.forInfoMultiValued(StructureFieldTypeInfo.MULTI_COMPONENT))
        .build(),

      FieldInformation.<Version>multiValued()
        .systemField("versions")
          .add(EffectorSupport.forSystemField(CoreEffects::addIssueAffectedVersions, CoreEffects::removeIssueAffectedVersions, CoreEffects::setIssueAffectedVersions))
          .add(AttributeSupport.forItemValues(this::getProjectVersion, this::resolveItem, CoreIdentities::isVersion, "s.ext.effect.error.no-version"))
          .add(AccessSupport.forItemValues(Issue::getAffectedVersions))
          .add(ValueFormatSupport.forItemValues(CoreIdentities::version))
          .add(HistorySupport.forIncrementalValue(HistorySupport.PARSE_LONG.andThen(versionManager::getVersion)))
          .add(StructureFieldMatching.forInfoMultiValued(StructureFieldTypeInfo.MULTI_VERSION))
        .build(),

      FieldInformation.<Version>multiValued()
        .systemField("fixVersions")
          .add(EffectorSupport.forSystemField(CoreEffects::addIssueFixVersions, CoreEffects::removeIssueFixVersions, CoreEffects::setIssueFixVersions))
          .add(AttributeSupport.forItemValues(this::getProjectVersion, this::resolveItem, CoreIdentities::isVersion, "s.ext.effect.error.no-version"))
          .add(AccessSupport.forItemValues(Issue::getFixVersions))
          .add(ValueFormatSupport.forItemValues(CoreIdentities::version))
          .add(HistorySupport.forIncrementalValue(HistorySupport.PARSE_LONG.andThen(versionManager::getVersion)))
          .add(StructureFieldMatching.forInfoMultiValued(StructureFieldTypeInfo.MULTI_VERSION))
        .build(),

      FieldInformation.<String>singleValued()
        .customField(TextCustomFieldType.class)
          .add(EffectorSupport.forCustomField(CoreEffects::setTextCustomField, type -> !(type instanceof ReadOnlyCFType)))
          .add(AttributeSupport.forPlainValue(ValueFormat.TEXT))
          .add(AccessSupport.forPlainValue())
          .add(ValueFormatSupport.forPlainValue())
          .add(HistorySupport.forString(Function.identity()))
          .add(StructureFieldMatching.forInfo(StructureFieldTypeInfo.SINGLE_LINE_TEXT))
        .build(),

      FieldInformation.<Double>singleValued()
        .customField(NumberCFType.class)
          .add(EffectorSupport.forCustomField(CoreEffects::setNumberCustomField))
          .add(AttributeSupport.forPlainValue(ValueFormat.NUMBER, number -> number == null ? null : number.doubleValue()))
          .add(AccessSupport.forPlainValue())
          .add(ValueFormatSupport.forPlainValue())
          .add(HistorySupport.forString(string -> new BigDecimal(string).doubleValue()))
          .add(StructureFieldMatching.forInfo(StructureFieldTypeInfo.NUMBER, Number::doubleValue, d -> d))
        .build(),

      FieldInformation.<ApplicationUser>singleValued()
        .customField(UserCFType.class)
          .add(EffectorSupport.forCustomField(CoreEffects::setSingleUserCustomField))
          .add(AttributeSupport.forItemValue(this::findUser, this::resolveItem, CoreIdentities::isUser, "s.ext.effect.error.no-user"))
          .add(AccessSupport.forItemValue())
          .add(ValueFormatSupport.forItemValue(CoreIdentities::user))
          .add(HistorySupport.forValue(userManager::getUserByKey))
          .add(StructureFieldMatching.forInfo(StructureFieldTypeInfo.SINGLE_USER))
        .build(),

      FieldInformation.<Project>singleValued()
        .customField(ProjectCFType.class)
          .add(EffectorSupport.forCustomField(CoreEffects::setProjectPickerCustomField))
          .add(AttributeSupport.forItemValue(projectManager::getProjectByCurrentKey, this::resolveItem, CoreIdentities::isProject, "s.ext.effect.error.no-project"))
          .add(AccessSupport.forItemValue())
          .add(ValueFormatSupport.forItemValue(CoreIdentities::project))
          .add(HistorySupport.forValue(HistorySupport.PARSE_LONG.andThen(projectManager::getProjectObj)))
          .add(StructureFieldMatching.forInfo(StructureFieldTypeInfo.PROJECT))
        .build(),

      FieldInformation.<Version>singleValued()
        .customField(VersionCFType.class, type -> !type.isMultiple())
          .add(EffectorSupport.forCustomField(CoreEffects::setSingleVersionCustomField))
          .add(AttributeSupport.forItemValue(this::getProjectVersion, this::resolveItem, CoreIdentities::isVersion, "s.ext.effect.error.no-version"))
          .add(AccessSupport.forNonStandardItemValue(CustomFieldAccessors.FIRST_VERSION))
          .add(ValueFormatSupport.forItemValue(CoreIdentities::version))
          .add(HistorySupport.forValue(HistorySupport.REMOVE_BRACKETS
            .andThen(HistorySupport.PARSE_LONG).andThen(versionManager::getVersion)))
          .add(StructureFieldMatching.forInfo(StructureFieldTypeInfo.SINGLE_VERSION))
        .build(),

      FieldInformation.<Option>singleValued()
        .customField(SelectCFType.class)
          .add(EffectorSupport.forCustomField(CoreEffects::setSingleSelectCustomField))
          .add(AttributeSupport.forCustomFieldItemValue(this::getOption, this::resolveItem, CoreIdentities::isOption, "s.ext.effect.error.no-option"))
          .add(AccessSupport.forItemValue())
          .add(ValueFormatSupport.forItemValue(CoreIdentities::option))
          .add(HistorySupport.forValue(HistorySupport.PARSE_LONG.andThen(optionsManager::findByOptionId)))
        .build(),

      FieldInformation.<Option>singleValued()
        .customField(CascadingSelectCFType.class)
          .add(EffectorSupport.forCustomField(CoreEffects::setCascadeCustomField))
          .add(AttributeSupport.forCustomFieldItemValue(this::getCascadingOption, this::resolveItem, CoreIdentities::isOption, "s.ext.effect.error.no-option"))
          .add(AccessSupport.forNonStandardItemValue(CustomFieldAccessors.LAST_CASCADE_OPTION))
          .add(ValueFormatSupport.forItemValue(CoreIdentities::option))
          .add(HistorySupport.forString(HistorySupport.DECODE_CASCADE_SELECT.andThen(HistorySupport.PARSE_LONG).andThen(optionsManager::findByOptionId)))
        .build(),

      FieldInformation.<Date>singleValued()
        .customField(DateCFType.class)
          .add(EffectorSupport.forCustomField(CoreEffects::setDateCustomField))
          .add(AttributeSupport.forDateValue())
          .add(AccessSupport.forDateValue())
          .add(ValueFormatSupport.forPlainValue(Date::getTime))
          .add(HistorySupport.forDateValue())
          .add(StructureFieldMatching.forDate())
        .build(),

      FieldInformation.<Date>singleValued()
        .customField(DateTimeCFType.class)
          .add(EffectorSupport.forCustomField(CoreEffects::setDateTimeCustomField))
          .add(AttributeSupport.forPlainValue(ValueFormat.TIME, l -> l == null ? null : new Date(l)))
          .add(AccessSupport.forPlainValue())
          .add(ValueFormatSupport.forPlainValue(Date::getTime))
          .add(HistorySupport.forValue(s -> Date.from(ZonedDateTime.parse(s, HistorySupport.HISTORY_DATE_TIME_FORMATTER).toInstant())))
          .add(StructureFieldMatching.forInfo(StructureFieldTypeInfo.DATE_TIME))
        .build(),

      FieldInformation.<Issue>singleValued()
        .customField(ScriptRunnerUtil::isSingleIssuePickerCustomField)
          .add(EffectorSupport.forCustomField(ScriptRunnerUtil::setIssuePickerCustomField))
          .add(AttributeSupport.forItemValue(issueManager::getIssueObject, this::resolveItem, CoreIdentities::isIssue, "s.ext.effect.error.no-issue"))
          .add(AccessSupport.forItemValue())
          .add(ValueFormatSupport.forItemValue(CoreIdentities::issue))
          .add(HistorySupport.forString(issueManager::getIssueByCurrentKey))
        .build(),

      FieldInformation.<Group>singleValued()
        .customField(MultiGroupCFType.class, type -> !type.isMultiple())
          .add(EffectorSupport.forCustomField(CoreEffects::setSingleGroupCustomField))
          .add(AttributeSupport.forItemValue(groupManager::getGroup, this::resolveItem, CoreIdentities::isGroup, "s.ext.effect.error.no-group"))
          .add(AccessSupport.forNonStandardItemValue(CustomFieldAccessors.FIRST_GROUP))
          .add(ValueFormatSupport.forItemValue(CoreIdentities::group))
          .add(HistorySupport.forString(HistorySupport.REMOVE_BRACKETS.andThen(groupManager::getGroup)))
        .build(),

      FieldInformation.<Version>multiValued()
        .customField(VersionCFType.class, VersionCFType::isMultiple)
          .add(EffectorSupport.forCustomField(CoreEffects::addCustomFieldVersions, CoreEffects::removeCustomFieldVersions, CoreEffects::setCustomFieldVersions))
          .add(AttributeSupport.forItemValues(this::getProjectVersion, this::resolveItem, CoreIdentities::isVersion, "s.ext.effect.error.no-version"))
          .add(AccessSupport.forItemValues())
          .add(ValueFormatSupport.forItemValues(CoreIdentities::version))
          .add(HistorySupport.forValue(HistorySupport.REMOVE_BRACKETS.andThen(s -> s.split(", ")),
            HistorySupport.PARSE_LONG.andThen(versionManager::getVersion)))
          .add(StructureFieldMatching.forInfoMultiValued(StructureFieldTypeInfo.MULTI_VERSION))
        .build(),

      FieldInformation.<Option>multiValued()
        .customField(MultiSelectCFType.class)
          .add(EffectorSupport.forCustomField(CoreEffects::addCustomFieldOptions, CoreEffects::removeCustomFieldOptions, CoreEffects::setCustomFieldOptions))
          .add(AttributeSupport.forCustomFieldItemValues(this::getOption, this::resolveItem, CoreIdentities::isOption, "s.ext.effect.error.no-option"))
          .add(AccessSupport.forItemValues())
          .add(ValueFormatSupport.forItemValues(CoreIdentities::option))
          .add(HistorySupport.forValue(HistorySupport.REMOVE_BRACKETS.andThen(s -> s.split(", ")),
            HistorySupport.PARSE_LONG.andThen(optionsManager::findByOptionId)))
        .build(),

      FieldInformation.<Group>multiValued()
        .customField(MultiGroupCFType.class, MultiGroupCFType::isMultiple)
          .add(EffectorSupport.forCustomField(CoreEffects::addCustomFieldGroups, CoreEffects::removeCustomFieldGroups, CoreEffects::setCustomFieldGroups))
          .add(AttributeSupport.forItemValues(groupManager::getGroup, this::resolveItem, CoreIdentities::isGroup, "s.ext.effect.error.no-group"))
          .add(AccessSupport.forItemValues())
          .add(ValueFormatSupport.forItemValues(CoreIdentities::group))
          .add(HistorySupport.forString(HistorySupport.REMOVE_BRACKETS.andThen(s -> s.split(", ")), groupManager::getGroup))
        .build(),

      FieldInformation.<String>multiValued()
        .customField(LabelsCFType.class)
          .add(EffectorSupport.forCustomField(CoreEffects::addCustomFieldLabels, CoreEffects::removeCustomFieldLabels, CoreEffects::setCustomFieldLabels))
          .add(AttributeSupport.forItemValues(Function.identity(), this::itemToString, id -> true, null))
          .add(AccessSupport.forNonStandardItemValues(this::convertLabels))
          .add(ValueFormatSupport.forItemValues(CoreIdentities::label))
          .add(HistorySupport.forString(s -> s.split(" "), Function.identity()))
          .add(StructureFieldMatching.forInfoMultiValued(StructureFieldTypeInfo.MULTI_LABEL))
        .build(),

      FieldInformation.<ApplicationUser>multiValued()
        .customField(MultiUserCFType.class)
          .add(EffectorSupport.forCustomField(CoreEffects::addCustomFieldUsers, CoreEffects::removeCustomFieldUsers, CoreEffects::setCustomFieldUsers))
          .add(AttributeSupport.forItemValues(this::findUser, this::resolveItem, CoreIdentities::isUser, "s.ext.effect.error.no-user"))
          .add(AccessSupport.forItemValues())
          .add(ValueFormatSupport.forItemValues(CoreIdentities::user))
          .add(HistorySupport.forValue(HistorySupport.REMOVE_BRACKETS.andThen(s -> s.split(", ")), userManager::getUserByKey))
        .build(),

      FieldInformation.<PortfolioIntegration.Team>singleValued()
        .customField(PortfolioIntegration::isTeamCustomField)
          .add(EffectorSupport.forCustomField(PortfolioTeamCustomFieldEffectProvider::setTeamCustomField))
          .add(AttributeSupport.forItemValue(this::getFirstTeam, this::resolveItem, itemId -> false, "s.ext.effect.error.no-team"))
        .build(),

      FieldInformation.<Sprint>multiValued()
        .customField("com.pyxis.greenhopper.jira:gh-sprint")
          .add(EffectorSupport.forCustomField((issue, cf, sprints) -> setSprint(issue, settableSprintId(sprints), cf)))
          .add(AttributeSupport.forItemValues(this::getFirstSprint, this::resolveItem, CoreIdentities::isSprint, "s.ext.effect.error.no-sprint"))
          .add(AccessSupport.forNonStandardItemValues(greenHopperIntegration.getSprintServicesWrapper()::convertSprints))
          .add(ValueFormatSupport.forItemValues(s -> CoreIdentities.sprint(s.getSprintId())))
          .add(HistorySupport.forValue(s -> s.split(", "),
            HistorySupport.PARSE_LONG.andThen(greenHopperIntegration.getSprintServicesWrapper()::getSprint)))
          .add(StructureFieldMatching.forSprint())
        .build(),

      FieldInformation.singleValued()
        .customField("aptis.plugins.epicSumUp:epic-sum-up-custom-field-time")
          .add(AccessSupport.forPlainValue((issue, cf) -> epicSumUpIntegration.getTimeFieldValueMillis(cf.getValue(issue))))
          .add(ValueFormatSupport.forPlainValue())
        .build(),

      FieldInformation.singleValued()
        .customField(type -> EpicSumUpIntegration.CLIENT_SIDE_FIELD_TYPES.contains(type.getKey()))
          .add(AccessSupport.forPlainValue((issue, cf) -> null))
          .add(ValueFormatSupport.forPlainValue())
        .build(),

      FieldInformation.singleValued()
          .customField("com.atlassian.servicedesk:vp-origin")
          .add(AccessSupport.forItemValue((issue, cf) -> serviceDeskIntegrationSupplier.get().loadRequestTypeByIssueId(issue.getId())))
          .add(ValueFormatSupport.forItemValue(rt -> CoreIdentities.sdRequestType(((RequestType)rt).getId())))
        .build(),

      FieldInformation.<InsightObject>multiValued()
          .customField(InsightUtils.INSTANCE::isInsightObjectFieldType)
          .add(AccessSupport.forNonStandardItemValues(insightIntegrationSupplier.get()::convertObjectBeans))
          .add(ValueFormatSupport.forItemValues(o -> CoreIdentities.insightObject(o.getId())))
        .build()
    );
    // The cache is local to this node and slowly expiring, with its timeout read from the
    // "structure.atfe.cache.timeout" setting. Its size is bounded by the dark feature value or
    // CACHE_MAX_SIZE. Entries are computed on demand by the loader below.
    myFieldInformationResolutionCache = syncToolsFactory.getLocalCache("attribute-to-field-effector-function-providers", LocalCacheSettings.fromCommon(
      CommonCacheSettings.slowlyExpiring("structure.atfe.cache.timeout")
        .maximumSize(DarkFeatures.getInteger("structure.atfe.cache.maxSize", CACHE_MAX_SIZE))
    ),fieldId -> {
          // The loader runs once per uncached field id and asks FieldManager for the Field. An
          // unknown or deleted id yields an empty result here rather than an exception.
          Field field = fieldManager.getField(fieldId);
          if (field == null) return Optional.empty();
          // Picks the first descriptor whose predicate accepts the field. For example, a
          // multi-select version custom field fails the single-version entry's !isMultiple test
          // and is matched by the later multi-valued version entry.
          return myFieldInformationList.stream().filter(p -> p.isFieldSupported(field)).findFirst();
        }
    );
  }

  /**
   * Builds the effect for the sprint custom field. It moves the issue to toSprintId and, when the
   * issue already has sprints, records a "from" sprint as well. toSprintId may be null when none
   * of the requested sprints is settable.
   */
  private StoredEffect setSprint(@NotNull Issue issue, @Nullable Long toSprintId, CustomField cf) {
    // Reads the raw custom field value and converts it to Sprint objects. A null field value
    // becomes an empty list, so an issue with no sprint takes the early return below.
    Collection<Sprint> currentlyAssignedSprints = Optional.ofNullable(issue.getCustomFieldValue(cf))
      .map(s -> myGreenHopperIntegration.getSprintServicesWrapper().convertSprints(s))
      .orElse(Collections.emptyList());
    StoredEffect storedEffect = CoreEffects.setSprint(issue,toSprintId);
    // With no current sprint there is no "from" value to record, so the plain setSprint effect is
    // returned as is.
    if(currentlyAssignedSprints.isEmpty()) {
      return storedEffect;
    }
    // Copies the base effect and adds "from", using the same selection rule as the target. The
    // result can still be null if the chosen current sprint is closed.
    return new StoredEffect.Builder(storedEffect).setParameter("from",settableSprintId(currentlyAssignedSprints)).build();
  }


  /**
   * Returns null both for a null id and for a field with no matching descriptor, so callers cannot
   * tell these two cases apart.
   */
  @Nullable
  public FieldInformation<?> getFieldInformation(@Nullable String fieldId) {
    if (fieldId == null) {
      return null;
    }
    try {
      // The cache either returns a stored resolution or runs the loader. An empty Optional is
      // turned into null for callers.
      return myFieldInformationResolutionCache.get(fieldId).orElse(null);
    } catch (Cache.LoadException e) {
      // A loader failure is logged and treated like an unsupported field, so a lookup never throws
      // Cache.LoadException to callers.
      logger.warn("Cannot load field " + fieldId, e);
      return null;
    }
  }

  /**
   * Resolves by the Field's id, so system and custom fields share the same cache entries as
   * lookups by string id.
   */
  @Nullable
  public FieldInformation<?> getFieldInformation(@Nullable Field field) {
    if (field == null) {
      return null;
    }
    return getFieldInformation(field.getId());
  }

  /**
   * Accepts the numeric part of a custom field id.
   */
  @Nullable
  public FieldInformation<?> getFieldInformation(@Nullable Long customFieldId) {
    if (customFieldId == null) {
      return null;
    }
    // Builds Jira's custom field id form before the lookup. For example, 10010 becomes
    // "customfield_10010", which lands on the same cache entry as the string overload.
    return getFieldInformation("customfield_" + customFieldId);
  }

  /**
   * Turns Label objects into their label strings, keeping collection order. A null or empty input
   * returns null rather than an empty list, so an issue with no labels reads the same as one whose
   * field is unset.
   */
  private Collection<String> convertLabels(Collection<Label> labels) {
    return (labels == null || labels.isEmpty()) ? null
        : labels.stream()
          .map(Label::getLabel)
          .collect(Collectors.toList());
  }

  @Nullable
  private ApplicationUser findUser(@Nullable String keyOrName) {
    // The user key is tried first, so when one user's key equals another user's name, the key
    // match wins. The name lookup runs only when no user has that key.
    ApplicationUser byKey = myUserManager.getUserByKey(keyOrName);
    if (byKey != null) {
      return byKey;
    }
    return myUserManager.getUserByName(keyOrName);
  }

  /**
   * Version names are resolved within the project taken from the parser context. The same name in
   * another project is not found, and a missing version gives null.
   */
  private Version getProjectVersion(String name, ParserContext context) {
    return myVersionManager.getVersion(context.getProjectId(), name);
  }

  /**
   * Finds a single-select or multi-select option by its display value, among the options
   * configured for the field in the current issue context.
   */
  private Option getOption(String name, ParserContext parserContext) {
    CustomField customField = parserContext.getCustomField();
    // Without a custom field in the parser context there is no configuration to search, so parsing
    // yields no option.
    if (customField == null) {
      return null;
    }

    // Options differ by field context. getRelevantConfig chooses the configuration that applies to
    // the issue context being parsed, so an option valid in one project may be absent in another.
    Options options = myOptionsManager.getOptions(customField.getRelevantConfig(parserContext.getIssueContext()));
    if (options == null) {
      return null;
    }

    // Matching is exact and case-sensitive. Only top-level options are searched, and the first of
    // any duplicates is returned.
    return options.stream().filter(o -> o.getValue().equals(name)).findFirst().orElse(null);
  }

  /**
   * Like getOption, but child options of a cascading select can also be matched. Any parent match
   * takes priority over a child match.
   */
  private Option getCascadingOption(String name, ParserContext parserContext) {
    CustomField customField = parserContext.getCustomField();
    if (customField == null) {
      return null;
    }

    Options options = myOptionsManager.getOptions(customField.getRelevantConfig(parserContext.getIssueContext()));
    if (options == null) {
      return null;
    }

    // A parent option whose value equals the text is returned even if some child has the same
    // value.
    Option parent = options.stream().filter(o -> o.getValue().equals(name)).findFirst().orElse(null);
    // For example, with parent "Hardware" and child "Disk", the text "Hardware" returns the
    // parent. The text "Disk" or "Hardware - Disk" returns the child.
    if (parent != null) {
      return parent;
    }

    // a child option matches either by its own value or by "parent - child"
    return options.stream()
      .flatMap(p ->
        p.getChildOptions().stream()
          .filter(o -> o.getValue().equals(name) || (p.getValue() + " - " + o.getValue()).equals(name)))
      .findFirst()
      .orElse(null);
  }

  /**
   * Resolves a team by exact title among the shareable teams. With duplicate titles, the first in
   * the returned order wins, and no match returns null.
   */
  @Nullable
  private PortfolioIntegration.Team getFirstTeam(String valueToParse) {
    return myPortfolioIntegration.getShareableTeams().stream()
      .filter(team -> Objects.equals(valueToParse, team.getTitle()))
      .findFirst().orElse(null);
  }

  /**
   * Chooses the sprint id to store. It takes the sprint with the smallest Sprint.State in that
   * enum's ordering and returns its id only if that sprint is not CLOSED. A null or empty
   * collection returns null, and so does a minimum that is closed, even when other sprints are
   * open. Each sprint's state must be non-null for the comparator.
   */
  @Nullable
  private Long settableSprintId(Collection<Sprint> sprints) {
    return sprints == null ? null : sprints.stream()
      .min(Comparator.comparing(Sprint::getState))
      .filter(s -> s.getState() != Sprint.State.CLOSED)
      .map(Sprint::getSprintId)
      .orElse(null);
  }

  /**
   * Looks up sprints by name on behalf of the current Structure user. It then keeps only exact
   * name matches and returns the first, or null when none match.
   */
  @Nullable
  private Sprint getFirstSprint(String valueToParse) {
    return myGreenHopperIntegration.getSprintServicesWrapper().findActiveSprintsByName(StructureAuth.getUser(), valueToParse).stream()
      .filter(sprint -> Objects.equals(valueToParse, sprint.getName()))
      .findFirst()
      .orElse(null);
  }

  /**
   * Turns an item identity into the Jira object behind it, using the registered Structure item
   * type. An identity whose item type is not registered yields null. The cast to T is unchecked,
   * so a type mismatch surfaces only where the caller uses the value.
   */
  private <T> T resolveItem(ItemIdentity itemId) {
    StructureItemType<?> type = myExtensionService.getStructureItemTypes().getItemType(itemId.getItemType());
    if (type == null) {
      return null;
    }
    return (T) type.accessItem(itemId);
  }

  /**
   * Renders an item identity as text for label values. It returns null for an unknown item type or
   * an item that cannot be accessed.
   */
  private String itemToString(ItemIdentity itemId) {
    StructureItemType<?> type = myExtensionService.getStructureItemTypes().getItemType(itemId.getItemType());
    if (type == null) {
      return null;
    }
    Object item = type.accessItem(itemId);
    if (item == null) {
      return null;
    }

    // Item types that support expressions supply their own display text. Every other type falls
    // back to the shared value text converter, called with null as its second argument.
    if (type instanceof ExprEnabledStructureItemType) {
      return ((ExprEnabledStructureItemType) type).getDisplayText(item);
    }

    return myValueTextConverter.getText(item, null);
  }

  /**
   * No per-user state is kept here, because descriptors and field resolutions do not depend on the
   * user. This method therefore has nothing to clear.
   */
  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
  }

  @Override
  public void clearCaches() {
    // Drops every cached field-id resolution, for example after custom fields change. Later
    // lookups rerun the loader against the same descriptor list.
    myFieldInformationResolutionCache.invalidateAll();
  }
}
