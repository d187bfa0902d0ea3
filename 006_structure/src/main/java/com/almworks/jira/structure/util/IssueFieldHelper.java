/*
 * Maps Jira issue field ids, or custom field names, to functions that read a field's value from an
 * issue. The value comes back either as item identities (users, versions, options, sprints and so
 * on) or as plain values such as millisecond timestamps, numbers or text. Built-in fields come
 * from a fixed extractor map built in the constructor, while custom fields are dispatched on their
 * field type, first to item extractors and then to value extractors. A name lookup resolves to a
 * custom field id per project and issue type through a size- and time-bounded local cache, which
 * clearCaches empties. Date-only values are shifted by the caller's time zone through
 * IssueFieldContext.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.StructureDateTimeService;
import com.almworks.structure.commons.agile.Sprint;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.extension.ScriptRunnerUtil;
import com.almworks.jira.structure.integration.EpicSumUpIntegration;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskIntegration;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskIntegrationSupplier;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueFieldHelper implements CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(IssueFieldHelper.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  private final CustomFieldManager myCustomFieldManager;
  private final ConstantsManager myConstantsManager;
  private final ProjectManager myProjectManager;
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final ServiceDeskIntegration myServiceDeskIntegration;
  private final ValueTextConverter myValueTextConverter;
  private final EpicSumUpIntegration myEpicSumUpIntegration;
  /**
   * Keyed by Jira system field id; each value returns one ItemIdentity, a List of them, or null
   * when the issue has no value. The map never changes after construction.
   */
  private final Map<String, Function<Issue, ?>> myItemExtractors;
  /**
   * Maps a (project, issue type, field name) request to the id of the matching custom field, or to
   * an empty Optional when none matches; entries are filled on demand by loadCustomFieldId.
   */
  private final Cache<CustomFieldRequest, Optional<Long>> myCustomFieldResolutionCache;

  public IssueFieldHelper(CustomFieldManager customFieldManager, ConstantsManager constantsManager,
    ProjectManager projectManager, GreenHopperIntegration greenHopperIntegration,
    ServiceDeskIntegrationSupplier serviceDeskIntegrationSupplier, ValueTextConverter valueTextConverter,
    EpicSumUpIntegration epicSumUpIntegration, SyncToolsFactory syncToolsFactory)
  {
    myCustomFieldManager = customFieldManager;
    myConstantsManager = constantsManager;
    myProjectManager = projectManager;
    myGreenHopperIntegration = greenHopperIntegration;
    // The supplier is read once here, so the integration object stays fixed for the helper's
    // lifetime.
    myServiceDeskIntegration = serviceDeskIntegrationSupplier.get();
    myValueTextConverter = valueTextConverter;
    myEpicSumUpIntegration = epicSumUpIntegration;
    // Both limits can be overridden through dark features; the defaults are 10,000 entries and 300
    // seconds (5 minutes) after write.
    int maxCacheSize = DarkFeatures.getInteger("structure.customFieldResolution.maxCacheSize", 10_000);
    long cacheExpireTime = DarkFeatures.getLong("structure.customFieldResolution.cacheExpireTime",
      TimeUnit.MINUTES.toSeconds(5));
    // The loader passed last runs on a cache miss; a name with no matching field yields
    // Optional.empty rather than null.
    myCustomFieldResolutionCache = syncToolsFactory.getLocalCache("IssueFieldHelper.customFieldResolutionCache",
      LocalCacheSettings.fromCommon(
          CommonCacheSettings.slowlyExpiring("structure.customFieldResolution.cacheExpireTimeUnused"))
        .maximumSize(maxCacheSize)
        .expireAfterWrite(cacheExpireTime, TimeUnit.SECONDS), key -> loadCustomFieldId(key));
    // Keys are Jira system field ids, where "versions" is the affected versions field;
    // single-valued fields map to one identity and multi-valued ones to a list.
    myItemExtractors = ImmutableMap.<String, Function<Issue, ?>>builder()
      .put("assignee", singleItem(Issue::getAssignee, CoreIdentities::user))
      .put("reporter", singleItem(Issue::getReporter, CoreIdentities::user))
      .put("creator", singleItem(Issue::getCreator, CoreIdentities::user))
      .put("issuetype", singleItem(Issue::getIssueTypeId, CoreIdentities::issueType))
      .put("priority", singleItem(Issue::getPriority, CoreIdentities::priority))
      .put("project", singleItem(Issue::getProjectId, CoreIdentities::project))
      .put("resolution", singleItem(Issue::getResolutionId, CoreIdentities::resolution))
      .put("status", singleItem(Issue::getStatusId, CoreIdentities::status))
      .put("versions", itemList(Issue::getAffectedVersions, CoreIdentities::version))
      .put("fixVersions", itemList(Issue::getFixVersions, CoreIdentities::version))
      .put("components", itemList(Issue::getComponents, CoreIdentities::component))
      .put("attachments", itemList(Issue::getAttachments, CoreIdentities::attachment))
      .put("labels", itemList(Issue::getLabels, CoreIdentities::label))
      .put("parent", singleItem(Issue::getParentId, CoreIdentities::issue))
      .build();
  }

  /**
   * Wraps a getter and an identity factory so that a null field value yields null instead of
   * calling the factory with null.
   */
  private static <T> Function<Issue, ItemIdentity> singleItem(Function<Issue, T> getValue,
    Function<T, ItemIdentity> getItemId)
  {
    return item -> {
      T value = getValue.apply(item);
      if (value == null) return null;
      return getItemId.apply(value);
    };
  }

  private static <T> Function<Issue, List<ItemIdentity>> itemList(Function<Issue, Collection<T>> getValues,
    Function<T, ItemIdentity> getItemId)
  {
    return item -> list(getValues.apply(item), getItemId);
  }

  /**
   * Null or empty input gives an empty list; otherwise null elements are dropped before mapping,
   * so [v1, null, v2] becomes two results. The mapper itself may still return null for a non-null
   * element.
   */
  private static <T, I> List<I> list(Collection<T> values, Function<T, I> getSingleValue) {
    return values == null || values.isEmpty() ? Collections.emptyList() :
      values.stream().filter(Objects::nonNull).map(getSingleValue).collect(Collectors.toList());
  }

  /**
   * Returns only item-identity extractors: system fields from the map first, then custom fields
   * whose type has an item mapping. Returns null when the id is unknown or the custom field type
   * has no item mapping, as with a plain number field.
   */
  public Function<Issue, ?> getItemLoadingFunctionByField(@NotNull String fieldId) {
    Function<Issue, ?> function = myItemExtractors.get(fieldId);
    if (function != null) return function;

    CustomField customField = myCustomFieldManager.getCustomFieldObject(fieldId);
    if (customField == null) return null;

    return customFieldItemFunction(customField);
  }

  /**
   * Also covers value fields: system item fields ignore the context, duedate is time-zone shifted,
   * and any custom field that is found gets a non-null function. Returns null only when the id
   * matches neither the map, duedate nor a custom field.
   */
  public BiFunction<Issue, IssueFieldContext, ?> getFieldLoadingFunctionByFieldId(@NotNull String fieldId) {
    Function<Issue, ?> itemFunction = myItemExtractors.get(fieldId);
    if (itemFunction != null) return (issue, fn) -> itemFunction.apply(issue);

    if ("duedate".equals(fieldId)) {
      return (i, fn) -> shiftedDate(i.getDueDate(), fn);
    }

    CustomField customField = myCustomFieldManager.getCustomFieldObject(fieldId);
    if (customField == null) return null;

    return customFieldFunction(customField);
  }

  public BiFunction<Issue, IssueFieldContext, ?> getCustomFieldLoadingFunctionByMatchingName(
    @NotNull String customFieldName)
  {
    // The name is resolved per issue, because the matching field can differ by the issue's project
    // and issue type. Each call goes through the cache and then rebuilds and applies the per-field
    // function, so no match, or a cached id whose field lookup returns null, gives null.
    return (issue, fn) -> {
      try {
        return myCustomFieldResolutionCache.get(new CustomFieldRequest(issue.getProjectId(), issue.getIssueTypeId(),
            customFieldName))
          .map(myCustomFieldManager::getCustomFieldObject)
          .map(this::customFieldFunction)
          .map(f -> f.apply(issue, fn))
          .orElse(null);
      } catch (Cache.LoadException e) {
        // A loading failure is logged and turned into a missing value instead of being thrown to
        // the caller.
        considerateLogger.warn("cache", "cannot calculate a function in cache", e);
        return null;
      }
    };
  }

  /**
   * Order matters: item mappings win over value mappings, so a version field yields version
   * identities, never text. Remaining types map as follows: the integration's time type key to
   * milliseconds, its client-side types to null, date-only fields to zone-shifted millis,
   * date-time fields to raw epoch millis, numbers unchanged, and anything else to text or a list
   * of texts.
   */
  private BiFunction<Issue, IssueFieldContext, ?> customFieldFunction(CustomField field) {
    Function<Issue, ?> itemFunction = customFieldItemFunction(field);
    if (itemFunction != null) return (i, fn) -> itemFunction.apply(i);
    CustomFieldType<?, ?> type = field.getCustomFieldType();
    if ("aptis.plugins.epicSumUp:epic-sum-up-custom-field-time".equals(type.getKey())) {
      return (i, fn) -> myEpicSumUpIntegration.getTimeFieldValueMillis(field.getValue(i));
    } else if (EpicSumUpIntegration.CLIENT_SIDE_FIELD_TYPES.contains(type.getKey())) {
      return (i, fn) -> null;
    } else if (type instanceof DateCFType) {
      DateCFType dateCFType = (DateCFType)type;
      return (i, fn) -> shiftedDate(dateCFType.getValueFromIssue(field, i), fn);
    } else if (type instanceof DateTimeCFType) {
      return singleValueFunction(field, (DateTimeCFType)type, Date::getTime);
    } else if (type instanceof NumberCFType) {
      return singleValueFunction(field, (NumberCFType)type, Function.identity());
    } else {
      return (issue, ctx) -> collectionOrTextValue(type, type.getValueFromIssue(field, issue));
    }
  }

  /**
   * Skips transformResult when the field has no value, so Date::getTime is never called on null.
   */
  private <T, C extends CustomFieldType<T, ?>, R> BiFunction<Issue, IssueFieldContext, R> singleValueFunction(
    CustomField customField, C customFieldType, Function<T, R> transformResult)
  {
    return (issue, ctx) -> {
      T value = customFieldType.getValueFromIssue(customField, issue);
      return value == null ? null : transformResult.apply(value);
    };
  }

  /**
   * Recurses into collections so nested lists keep their shape, with null elements dropped. Each
   * leaf becomes text through the converter for this field type, with null passed as the last
   * argument.
   */
  private Object collectionOrTextValue(CustomFieldType<?, ?> customFieldType, Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof Collection) {
      return list((Collection<?>)value, v -> collectionOrTextValue(customFieldType, v));
    }
    return myValueTextConverter.getText(customFieldType, value, null);
  }

  @Nullable
  private Function<Issue, ?> customFieldItemFunction(CustomField field) {
    CustomFieldType<?, ?> type = field.getCustomFieldType();
    if (type instanceof UserCFType) {
      return itemFunction(field, ((UserCFType)type), CoreIdentities::user);
    } else if (type instanceof ProjectCFType) {
      return itemFunction(field, ((ProjectCFType)type), CoreIdentities::project);
    } else if (type instanceof VersionCFType) {
      VersionCFType versionCFType = ((VersionCFType)type);
      // A single version field still reads a collection of versions, which goes through
      // FIRST_VERSION before the identity is made.
      if (versionCFType.isMultiple()) {
        return itemListFunction(field, versionCFType, CoreIdentities::version);
      } else {
        return itemFunction(field, versionCFType,
          vs -> CoreIdentities.version(CustomFieldAccessors.FIRST_VERSION.la(vs)));
      }
    } else if (type instanceof SelectCFType) {
      return itemFunction(field, (SelectCFType)type, CoreIdentities::option);
    } else if (type instanceof CascadingSelectCFType) {
      // Cascading values arrive as a map that goes through LAST_CASCADE_OPTION before the option
      // identity is made.
      return itemFunction(field, (CascadingSelectCFType)type,
        m -> CoreIdentities.option(CustomFieldAccessors.LAST_CASCADE_OPTION.la(m)));
    } else if (ScriptRunnerUtil.isSingleIssuePickerCustomField(type)) {
      // The picked issue is read through the helper rather than through the type's own value
      // method.
      return i -> {
        Issue issue = ScriptRunnerUtil.getValueFromIssue(i, field);
        return issue == null ? null : CoreIdentities.issue(issue);
      };
    } else if (type instanceof MultiSelectCFType) {
      return itemListFunction(field, (MultiSelectCFType)type, CoreIdentities::option);
    } else if (type instanceof MultiUserCFType) {
      return itemListFunction(field, (MultiUserCFType)type, CoreIdentities::user);
    } else if (type instanceof MultiGroupCFType) {
      MultiGroupCFType groupCFType = (MultiGroupCFType)type;
      // A non-multiple group field still stores a collection; only its first element is used, and
      // an empty collection gives null.
      if (groupCFType.isMultiple()) {
        return itemListFunction(field, groupCFType, CoreIdentities::group);
      } else {
        return itemFunction(field, groupCFType, groups ->
          groups.isEmpty() ? null : CoreIdentities.group(groups.iterator().next()));
      }
    } else if (type instanceof LabelsCFType) {
      return itemListFunction(field, ((LabelsCFType)type), CoreIdentities::label);
    } else if ("com.pyxis.greenhopper.jira:gh-sprint".equals(type.getKey())) {
      return i -> {
        Object v = field.getValue(i);
        Collection<Sprint> sprints = myGreenHopperIntegration.getSprintServicesWrapper().convertSprints(v);
        return list(sprints, sprint -> CoreIdentities.sprint(sprint.getSprintId()));
      };
    } else if ("com.atlassian.servicedesk:vp-origin".equals(type.getKey())) {
      // For this type key the field value is not read at all; the request type is loaded by issue
      // id instead.
      return i -> {
        RequestType requestType = myServiceDeskIntegration.loadRequestTypeByIssueId(i.getId());
        return requestType == null ? null : CoreIdentities.sdRequestType(requestType.getId());
      };
    } else {
      return null;
    }
  }

  /**
   * A null field value gives null rather than calling getItemId.
   */
  private <T, C extends CustomFieldType<T, ?>> Function<Issue, ItemIdentity> itemFunction(CustomField customField,
    C customFieldType, Function<T, ItemIdentity> getItemId)
  {
    return i -> {
      T value = customFieldType.getValueFromIssue(customField, i);
      return value == null ? null : getItemId.apply(value);
    };
  }

  private <T, C extends CustomFieldType<? extends Collection<T>, ?>>
  Function<Issue, List<ItemIdentity>> itemListFunction(
    CustomField customField, C customFieldType, Function<T, ItemIdentity> getItemId)
  {
    // A null or empty collection gives an empty list, not null, through list.
    return i -> list(customFieldType.getValueFromIssue(customField, i), getItemId);
  }

  /**
   * Converts a date held in the JVM zone to millis corrected for the context's time zone. A null
   * date returns before the context is read.
   */
  private Long shiftedDate(Date date, IssueFieldContext context) {
    if (date == null) return null;
    return StructureDateTimeService.getTimestampCorrectionFunctionFromJVMTZ(context.getTimeZone())
      .applyAsLong(date.getTime());
  }

  /**
   * Runs on a cache miss, and an unknown project gives empty. Both names are stripped by
   * normalizeName and passed through canonicalName before comparing, so "Story Points" and
   * "Story-Points" both reduce to "StoryPoints" first. Only fields in search scope for the project
   * and the expanded issue types count.
   */
  @NotNull
  private Optional<Long> loadCustomFieldId(CustomFieldRequest customFieldRequest) {
    Project project = myProjectManager.getProjectObj(customFieldRequest.myProjectId);
    if (project == null) return Optional.empty();
    String name = customFieldRequest.myCustomFieldName;
    String normalizedName = ExprExecutorUtil.canonicalName(normalizeName(name));
    // The single issue type id is expanded through the constants manager before the scope check.
    List<String> expandedIssueTypeIds =
      myConstantsManager.expandIssueTypeIds(Collections.singleton(customFieldRequest.myIssueTypeId));
    // Example: for the request "Team", with fields "Team" (id 20) and "Te am" (id 10) that both
    // normalize to "Team", id 20 wins because the exact match sorts first.
    return myCustomFieldManager.getCustomFieldObjects().stream()
      .filter(cf -> normalizedName.equals(ExprExecutorUtil.canonicalName(normalizeName(cf.getFieldName()))))
      .filter(cf -> cf.isInScopeForSearch(project, expandedIssueTypeIds))
      // fields whose name matches exactly come first, then the lowest id wins
      .sorted(Comparator
        .<CustomField>comparingInt(cf -> name.equals(cf.getFieldName()) ? 0 : 1)
        .thenComparingLong(CustomField::getIdAsLong))
      .map(CustomField::getIdAsLong)
      .findFirst();
  }

  private String normalizeName(String name) {
    // Removes every whitespace, ASCII punctuation and control character, so "Due-Date (x)" becomes
    // "DueDatex".
    return name.replaceAll("[\\s\\p{Punct}\\p{Cntrl}]", "");
  }

  @Override
  public void clearCaches() {
    // Drops all resolved names, so renamed or rescoped fields are picked up on the next lookup
    // rather than only after expiry.
    myCustomFieldResolutionCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) { }

  /**
   * Supplies the time zone used to shift date-only values; it is only read for duedate and date
   * custom fields.
   */
  public interface IssueFieldContext {
    TimeZone getTimeZone();
  }

  /**
   * Cache key for name resolution; equals and hashCode cover all three fields, so the same name in
   * another project or issue type is cached separately.
   */
  private static class CustomFieldRequest {
    private final Long myProjectId;
    private final String myIssueTypeId;
    private final String myCustomFieldName;

    private CustomFieldRequest(Long projectId, String issueTypeId, String customFieldName) {
      myProjectId = projectId;
      myIssueTypeId = issueTypeId;
      myCustomFieldName = customFieldName;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CustomFieldRequest that = (CustomFieldRequest)o;
      return Objects.equals(myProjectId, that.myProjectId)
        && Objects.equals(myIssueTypeId, that.myIssueTypeId)
        && Objects.equals(myCustomFieldName, that.myCustomFieldName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myProjectId, myIssueTypeId, myCustomFieldName);
    }
  }
}
