/*
 * Builds a value loader for one Jira custom field from an attribute spec. createAttributeLoader
 * accepts only specs with id "customfield" and a nonzero "fieldId" parameter naming an existing
 * field. It checks the field's type key first, for special field kinds, then its JSON schema type
 * and searcher for date, number and user fields, and otherwise falls back to a text loader. Most
 * loaders extend CustomFieldAttributeLoader and implement getFieldValue for one issue. They read
 * either directly through field.getValue or through getFieldValueSafe, which logs a failure and
 * returns null. Loaders that add items to the context trail declare a TRAIL context dependency.
 * Date loaders that shift values declare a user-timezone dependency.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.StructureDateTimeService;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.builder.UniDerivedAttributeLoaderBuilder;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.integration.EpicSumUpIntegration;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskIntegration;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskIntegrationSupplier;
import com.almworks.jira.structure.util.ValueTextConverter;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.Sprint;
import com.almworks.structure.commons.portfolio.PortfolioIntegration;
import com.almworks.structure.commons.tempo.TempoIntegration;
import com.almworks.structure.commons.tempo.TempoTeam;
import com.almworks.structure.commons.util.AttributeUtil;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.ExactNumberSearcher;
import com.atlassian.jira.issue.customfields.searchers.NumberRangeSearcher;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attribute loaders implementation for custom fields
 */
public class CustomFieldProvider implements AttributeLoaderProvider {

  private static final Logger logger = LoggerFactory.getLogger(CustomFieldProvider.class);
  /**
   * Static so that the static nested loaders can use it; each warning is keyed by a source string
   * such as the field id or "cf-load-" plus the type key.
   */
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  /**
   * Type keys of the target start and end date fields; isTargetDateField matches against both so
   * these fields get PortfolioCustomFieldDateTimeLoader instead of the generic date loader.
   */
  private static final String CUSTOM_FIELD_TARGET_START_KEY = "com.atlassian.jpo:jpo-custom-field-baseline-start";
  private static final String CUSTOM_FIELD_TARGET_END_KEY = "com.atlassian.jpo:jpo-custom-field-baseline-end";

  /**
   * Field type keys whose searcher is ignored by isNumericCustomField; a field with one of these
   * keys counts as numeric only when its JSON schema type is "number".
   */
  private static final Set<String> IGNORE_SEARCHER_CF_TYPE_KEYS = ImmutableSet.of(
      "com.keplerrominfo.jira.plugins.keplercf:silscriptcf");

  private final CustomFieldManager myCustomFieldManager;
  private final StructureDateTimeService myStructureDateTimeService;
  private final ValueTextConverter myTextConverter;
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final ServiceDeskIntegration myServiceDeskIntegration;
  private final TempoIntegration myTempoIntegration;
  private final PortfolioIntegration myPortfolioIntegration;
  private final EpicSumUpIntegration myEpicSumUpIntegration;

  public CustomFieldProvider(CustomFieldManager customFieldManager, StructureDateTimeService structureDateTimeService,
                             ValueTextConverter textConverter, GreenHopperIntegration greenHopperIntegration,
                             ServiceDeskIntegrationSupplier sdIntegrationSupplier, TempoIntegration tempoIntegration,
                             PortfolioIntegration portfolioIntegration, EpicSumUpIntegration epicSumUpIntegration) {
    myCustomFieldManager = customFieldManager;
    myStructureDateTimeService = structureDateTimeService;
    myTextConverter = textConverter;
    myGreenHopperIntegration = greenHopperIntegration;
    // The supplier is read once, here; ServiceDeskRequestTypeLoader later uses this stored
    // instance for every lookup.
    myServiceDeskIntegration = sdIntegrationSupplier.get();
    myTempoIntegration = tempoIntegration;
    myPortfolioIntegration = portfolioIntegration;
    myEpicSumUpIntegration = epicSumUpIntegration;
  }

  @Override
  @Nullable
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> spec,
                                                  @NotNull AttributeProviderContext context)
    throws StructureProviderException
  {
    // Returning null means this provider builds no loader, so any spec id other than "customfield"
    // is left to other providers.
    if (!"customfield".equals(spec.getId())) {
      return null;
    }
    long fieldId = spec.getParams().getLong("fieldId");
    // A zero id is treated as "no field given"; the spec is not served.
    if (fieldId == 0) {
      return null;
    }
    // An id that matches no existing custom field also yields null rather than an error.
    CustomField field = myCustomFieldManager.getCustomFieldObject(fieldId);
    if (field == null) {
      return null;
    }
    String fieldKey = field.getCustomFieldType().getKey();
    JsonType fieldSchema = field.getJsonSchema();
    String fieldType = fieldSchema.getType();
    // Type-key checks run before the schema-based checks below, so these special fields never fall
    // into the generic date, number, user or text branches.
    if ("com.pyxis.greenhopper.jira:gh-sprint".equals(fieldKey)) {
      return new SprintLoader(spec.as(ValueFormat.TEXT), field);
    }
    if ("com.atlassian.servicedesk:vp-origin".equals(fieldKey)) {
      return new ServiceDeskRequestTypeLoader(spec.as(ValueFormat.TEXT));
    }
    if ("com.tempoplugin.tempo-accounts:accounts.customfield".equals(fieldKey)) {
      return new CustomFieldTempoAccountLoader(spec.as(ValueFormat.TEXT), field);
    }
    if ("com.tempoplugin.tempo-teams:team.customfield".equals(fieldKey)) {
      return new CustomFieldTempoTeamLoader(spec.as(ValueFormat.TEXT), field);
    }
    if("com.atlassian.teams:rm-teams-custom-field-team".equals(fieldKey)) {
      return new CustomFieldPortfolioTeamLoader(spec.as(ValueFormat.TEXT), field);
    }
    if ("aptis.plugins.epicSumUp:epic-sum-up-custom-field-time".equals(fieldKey)) {
      final ValueFormat<?> format = spec.getFormat();
      // Text and HTML requests become a derived loader over the same spec in DURATION format,
      // turning its millisecond value into a string per user. Any other format gets the raw
      // millisecond loader.
      if (format.equals(ValueFormat.TEXT) || format.equals(ValueFormat.HTML)) {
        return new UniDerivedAttributeLoaderBuilder()
          .spec(spec)
          .dependency(spec.as(ValueFormat.DURATION))
          .valueFunction(millis -> myEpicSumUpIntegration.formatTimeFieldMillisValue((Long) millis))
          .contextDependency(AttributeContextDependency.USER)
          .build();
      } else {
        return new EpicSumUpTimeFieldLoader(spec.as(ValueFormat.DURATION), field);
      }
    }
    // Checked after the time-field key above, so only keys not already matched reach this skip.
    if(EpicSumUpIntegration.CLIENT_SIDE_FIELD_TYPES.contains(fieldKey)) {
      // these custom fields don't store data on server. We can skip their processing on server side.
      return null;
    }
    // The TEXT check comes first, so a target date field requested as text is formatted here and
    // never reaches the target-date loader. Plain dates that are not shifted only need the user's
    // locale; datetimes and shifted dates also need the user, for the timezone formatter. Example:
    // schema type "date", not shifted gives USER_LOCALE.
    if (JiraFieldUtils.isDateTimeCustomField(fieldType)) {
      boolean isDateShifted = AttributeUtil.isDateShifted(spec);
      boolean isDateTimeField = "datetime".equals(fieldType);
      if (spec.is(ValueFormat.TEXT)) {
        return AttributeLoaders.derivedLoader(spec.as(ValueFormat.TEXT), spec.as(ValueFormat.TIME))
          .valueFunction(getFormattedDateTimeCF(spec.toString(), isDateTimeField, isDateShifted))
          .contextDependencies(!isDateTimeField && !isDateShifted
            ? AttributeContextDependency.USER_LOCALE : AttributeContextDependency.USER
          ).build();
      }
      else if (isTargetDateField(field)) {
        return new PortfolioCustomFieldDateTimeLoader(spec.as(ValueFormat.TIME), field, isDateShifted);
      }
      return new CustomFieldDateTimeLoader(spec.as(ValueFormat.TIME), field, isDateTimeField, isDateShifted);
    } else if (isNumericCustomField(field)) {
      return new CustomFieldNumberLoader(spec.as(ValueFormat.NUMBER), field);
    }
    else if("user".equals(fieldType)) {
      return new CustomFieldUserLoader(spec.as(CoreAttributeSpecs.Format.USER), field);
    }
    // Fallback for every other field kind, including those with no special type key.
    return new CustomFieldTextLoader(spec.as(ValueFormat.TEXT), field, myTextConverter);
  }



  private boolean isTargetDateField(CustomField field) {
    // check if we are a target start or target end field of Advanced roadmaps
    String typeKey = field.getCustomFieldType().getKey();
    return CUSTOM_FIELD_TARGET_END_KEY.equals(typeKey) || CUSTOM_FIELD_TARGET_START_KEY.equals(typeKey);
  }

  /**
   * The formatter is looked up in the context under the spec's string form, and the supplier
   * builds it only when none is saved there. It then formats the millisecond timestamp given by
   * the TIME dependency.
   */
  private BiFunction<Long, DerivedAttributeContext, String> getFormattedDateTimeCF(String key,
      boolean isDateTimeField, boolean isDateShifted)
  {
    return (unixTimestamp, context) -> {
      DateTimeFormatter loaderDTFormatter = AttributeUtil.getSavedInContext(context, key, () -> {
        // A plain, unshifted date uses the system formatter for the request locale in DATE style.
        // Datetimes use the user's formatter in DATE_TIME_PICKER style, and shifted dates use it
        // in DATE style.
        if (!isDateTimeField && !isDateShifted) {
          return myStructureDateTimeService.getSystemDateTimeFormatter(context.getLocale())
            .withStyle(DateTimeStyle.DATE);
        }
        final DateTimeFormatter ruserTimezoneDateTimeFormatter = myStructureDateTimeService
          .getUserDateTimeFormatter(context.getUser());
        return isDateTimeField
          ? ruserTimezoneDateTimeFormatter.withStyle(DateTimeStyle.DATE_TIME_PICKER)
          : ruserTimezoneDateTimeFormatter.withStyle(DateTimeStyle.DATE);
      });
      return loaderDTFormatter.format(new Date(unixTimestamp));
    };
  }

  /**
   * Catches LinkageError as well as Exception, so a field whose code fails to link at runtime is
   * logged and read as null instead of breaking the load; callers treat null as no value.
   */
  @Nullable
  private static Object getFieldValueSafe(CustomField field, Issue issue) {
    try {
      return field.getValue(issue);
    } catch (Exception|LinkageError e) {
      String source = "cf-load-" + field.getCustomFieldType().getKey();
      String message = String.format("Failed to load a custom field value for %s", issue.getKey());
      considerateLogger.warn(source, message, e);
      return null;
    }
  }

  /**
   * && binds tighter than ||, so a field is numeric when its schema type is "number", or when its
   * type key is not ignored and its searcher is a number range or exact number searcher. Example:
   * schema "string" with a NumberRangeSearcher and a non-ignored key counts as numeric.
   */
  private static boolean isNumericCustomField(CustomField field) {
    CustomFieldSearcher searcher = field.getCustomFieldSearcher();
    return "number".equals(field.getJsonSchema().getType()) || !IGNORE_SEARCHER_CF_TYPE_KEYS
        .contains(field.getCustomFieldType().getKey()) && (searcher instanceof NumberRangeSearcher || searcher instanceof
            ExactNumberSearcher);
  }

  /**
   * Loads any field not handled elsewhere as text by passing its standard JSON data to
   * ValueTextConverter.
   */
  private static class CustomFieldTextLoader extends CustomFieldAttributeLoader<String> {
    private final ValueTextConverter myTextConverter;

    public CustomFieldTextLoader(AttributeSpec<String> spec, CustomField field, ValueTextConverter textConverter) {
      super(spec, field);
      myTextConverter = textConverter;
    }

    @Override
    protected AttributeValue<String> getFieldValue(@NotNull Issue item, ItemAttributeContext context) {
      // A missing representation or missing data passes null as the value to the converter, which
      // then decides the result together with the field type.
      FieldJsonRepresentation valueRepresentation = myField.getJsonFromIssue(item, false, null);
      JsonData data = valueRepresentation == null ? null : valueRepresentation.getStandardData();
      Object value = data == null ? null : data.getData();
      return myTextConverter.getTextValue(myField.getCustomFieldType(), value, context);
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      // Declares TRAIL so values that depend on other items can be recomputed through the trail.
      return EnumSet.of(AttributeContextDependency.TRAIL);
    }
  }

  /**
   * Loads date and datetime fields as millisecond timestamps.
   */
  private static class CustomFieldDateTimeLoader extends CustomFieldAttributeLoader<Long> {
    private final boolean isDateTimeLoader;
    private final boolean isDateShifted;

    public CustomFieldDateTimeLoader(AttributeSpec<Long> spec, CustomField field,
                                     boolean isDateTimeLoader, boolean isDateShifted)
    {
      super(spec, field);

      this.isDateTimeLoader = isDateTimeLoader;
      this.isDateShifted = isDateShifted;
    }

    @Override
    protected AttributeValue<Long> getFieldValue(@NotNull Issue issue, ItemAttributeContext context) {
      Object value = myField.getValue(issue);
      // Any non-Date value, including null, yields undefined rather than an error.
      if (!(value instanceof Date)) {
        return AttributeValue.undefined();
      }
      long timestamp = ((Date) value).getTime();
      // Datetime values are returned unchanged. Only date-only fields with shifting enabled get
      // the correction, which depends on the context.
      if (isDateTimeLoader) {
        return AttributeValue.of(timestamp);
      } else if (isDateShifted) {
        timestamp = StructureDateTimeService.makeDateFieldCorrection(timestamp, context);
      }

      return AttributeValue.of(timestamp);
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      // Only the shifted date-only case reads the user's timezone, so it alone declares
      // USER_TIMEZONE; null means no context dependency.
      return (!isDateTimeLoader && isDateShifted) ? EnumSet.of(AttributeContextDependency.USER_TIMEZONE) : null;
    }
  }

  /**
   * Loads the target start and end date fields in TIME format. Unlike CustomFieldDateTimeLoader,
   * it always applies a correction and passes the shift flag into it.
   */
  private static class PortfolioCustomFieldDateTimeLoader extends CustomFieldAttributeLoader<Long> {
    private final boolean myDateShifted;

    public PortfolioCustomFieldDateTimeLoader(AttributeSpec<Long> spec, CustomField field, boolean isDateShifted) {
      super(spec, field);
      myDateShifted = isDateShifted;
    }

    @Override
    protected AttributeValue<Long> getFieldValue(@NotNull Issue issue, ItemAttributeContext context) {
      Object value = myField.getValue(issue);
      if (!(value instanceof Date)) {
        return AttributeValue.undefined();
      }
      long timestamp = ((Date) value).getTime();
      return AttributeValue.of(StructureDateTimeService.makePortfolioDateFieldCorrection(timestamp, context, myDateShifted));
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      // The user timezone dependency is declared only when shifting is on, matching the flag
      // passed to the correction.
      return myDateShifted ? EnumSet.of(AttributeContextDependency.USER_TIMEZONE) : null;
    }
  }

  private static class CustomFieldNumberLoader extends CustomFieldAttributeLoader<Number> {
    public CustomFieldNumberLoader(AttributeSpec<Number> spec, CustomField field) {
      super(spec, field);
    }

    @Override
    protected AttributeValue<Number> getFieldValue(@NotNull Issue issue, ItemAttributeContext context) {
      // Number values pass through unchanged. A String is parsed as a double, so "12.5" gives
      // 12.5. An unparsable string is logged under the field id and, like any other type, yields
      // undefined.
      Object value = myField.getValue(issue);
      if (value instanceof Number) {
        return AttributeValue.of((Number) value);
      }
      // miscast type
      if (value instanceof String) {
        try {
          return AttributeValue.of(Double.parseDouble((String) value));
        } catch (NumberFormatException ex) {
          String fieldId = myField.getId();
          String message = String.format("Custom field:%s value is a string instead of a number", fieldId);
          considerateLogger.warn(fieldId, message, ex);
        }
      }
      return AttributeValue.undefined();
    }
  }

  /**
   * A non-static inner class, so it can reach myGreenHopperIntegration.
   */
  private class SprintLoader extends CustomFieldAttributeLoader<String> {
    public SprintLoader(AttributeSpec<String> spec, CustomField field) {
      super(spec, field);
    }

    @Override
    protected AttributeValue<String> getFieldValue(@NotNull Issue issue, ItemAttributeContext context) {
      Object value = myField.getValue(issue);
      // The raw field value is converted into Sprint objects, and their names are joined with ",
      // ". Two sprints "A" and "B" give "A, B", while no sprints give an empty string rather than
      // undefined.
      Collection<Sprint> sprints = myGreenHopperIntegration.getSprintServicesWrapper().convertSprints(value);
      String text = sprints.stream().map(Sprint::getName).collect(Collectors.joining(", "));
      AttributeValue<String> r = AttributeValue.of(text);
      ItemIdentity[] ids = sprints.stream().map(s -> CoreIdentities.sprint(s.getSprintId())).toArray(ItemIdentity[]::new);
      // Each sprint's identity is added to the trail, so the value is tied to those sprints; an
      // empty set adds nothing.
      if (ids.length > 0) {
        context.addTrail(TrailItemSet.of(ids));
      }
      return r;
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return EnumSet.of(AttributeContextDependency.TRAIL);
    }
  }

  private class ServiceDeskRequestTypeLoader extends ItemTypeAttributeLoader<String> {
    public ServiceDeskRequestTypeLoader(AttributeSpec<String> spec) {
      // Restricts this loader to items of the issue type listed here, so the item's long id can be
      // used directly as an issue id.
      super(spec, new String[]{"com.almworks.jira.structure:type-issue"});
    }

    public AttributeValue<String> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      long issueId = itemId.getLongId();
      // Looks up the request type through the integration stored at construction; an issue with no
      // request type yields undefined.
      RequestType requestByIssue = myServiceDeskIntegration.loadRequestTypeByIssueId(issueId);
      if (requestByIssue != null) {
        return AttributeValue.of(requestByIssue.getName());
      }

      return AttributeValue.undefined();
    }
  }

  private static class CustomFieldUserLoader extends CustomFieldAttributeLoader<ApplicationUser> {

    CustomFieldUserLoader(AttributeSpec<ApplicationUser> spec, CustomField field) {
      super(spec, field);
    }

    @Override
    protected AttributeValue<ApplicationUser> getFieldValue(@NotNull Issue issue, ItemAttributeContext context) {
      Object fieldValue = myField.getValue(issue);
      // Any value that is not an ApplicationUser, including null, yields undefined.
      if (!(fieldValue instanceof ApplicationUser)) {
        return AttributeValue.undefined();
      }
      ApplicationUser user = (ApplicationUser) fieldValue;
      // The user's identity goes into the trail; getContextDependencies declares TRAIL to match.
      context.addTrail(CoreIdentities.user(user.getKey()));
      return AttributeValue.of(user);
    }

    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return EnumSet.of(AttributeContextDependency.TRAIL);
    }
  }

  private static class CustomFieldTempoAccountLoader extends CustomFieldAttributeLoader<String> {
    protected CustomFieldTempoAccountLoader(AttributeSpec<String> spec, CustomField customField) {
      super(spec, customField);
    }

    @Override
    protected AttributeValue<String> getFieldValue(@NotNull Issue issue, ItemAttributeContext context) {
      // Uses the failure-tolerant read, so a failing field or an empty value both give undefined;
      // otherwise the value's toString is the result.
      Object value = getFieldValueSafe(myField, issue);
      return value != null ? AttributeValue.of(value.toString()) : AttributeValue.undefined();
    }
  }

  private class CustomFieldTempoTeamLoader extends CustomFieldAttributeLoader<String> {
    protected CustomFieldTempoTeamLoader(AttributeSpec<String> spec, CustomField customField) {
      super(spec, customField);
    }

    @Override
    protected AttributeValue<String> getFieldValue(@NotNull Issue issue, ItemAttributeContext context) {
      // The raw value, which may be null after a failed read, goes to the integration to resolve a
      // team; no team gives undefined.
      Object value = getFieldValueSafe(myField, issue);
      TempoTeam team = myTempoIntegration.getTeamFromCustomFieldValue(value);
      return team != null ? AttributeValue.of(team.getName()) : AttributeValue.undefined();
    }
  }

  private class CustomFieldPortfolioTeamLoader extends CustomFieldAttributeLoader<String> {
    protected CustomFieldPortfolioTeamLoader(AttributeSpec<String> spec, CustomField customField) {
      super(spec, customField);
    }

    @Override
    protected AttributeValue<String> getFieldValue(@NotNull Issue issue, ItemAttributeContext context) {
      Object value = getFieldValueSafe(myField, issue);
      if(value == null) {
        return AttributeValue.undefined();
      }
      // The value's string form is parsed as a long team id, so "42" looks up team 42. A string
      // that does not parse gives null and then undefined, as does a team id with no matching
      // team.
      Long teamId = StructureUtil.STRING_LONG.apply(value.toString());
      if(teamId == null) {
        return AttributeValue.undefined();
      }
      PortfolioIntegration.Team team = myPortfolioIntegration.getTeamById(teamId);
      return team != null ? AttributeValue.of(team.getTitle()) : AttributeValue.undefined();
    }
  }

  private class EpicSumUpTimeFieldLoader extends CustomFieldAttributeLoader<Long> {
    protected EpicSumUpTimeFieldLoader(AttributeSpec<Long> spec, CustomField customField) {
      super(spec, customField);
    }

    @Override
    protected AttributeValue<Long> getFieldValue(@NotNull Issue issue, ItemAttributeContext context) {
      Object value = getFieldValueSafe(myField, issue);
      // The integration converts the raw value into milliseconds, and a null result yields no
      // value.
      return AttributeValue.ofNullable(myEpicSumUpIntegration.getTimeFieldValueMillis(value));
    }
  }
}
