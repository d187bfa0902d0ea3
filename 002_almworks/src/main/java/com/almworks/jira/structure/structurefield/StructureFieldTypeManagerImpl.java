/*
 * Builds the catalogue of structure field types in one step and keeps it for lookups. Each entry
 * is assembled through a builder that receives converters between storage, editor and external
 * forms, text and HTML rendering, template parameters, extended values, and config validation.
 * Most entries also get a backup mapper, which records a display name for each serialized value,
 * and a resolver, which later finds a matching option in a field config by that name. The three
 * public lookups all read the same FieldTypes snapshot produced by loadFieldTypes: by type info,
 * by custom field type key, or as a full list.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.agile.Sprint;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldType;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeManager;
import com.almworks.jira.structure.util.FormatHelper;
import com.almworks.jira.structure.util.RenderHelper;
import com.almworks.jira.structure.util.Response;
import com.almworks.jira.structure.util.ValueTextConverter;
import com.almworks.jira.structure.util.functions.QuadFunction;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelUtil;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.views.SearchLinkGenerator;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptors;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.google.common.collect.ImmutableMap;
import com.opensymphony.util.TextUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements the manager by delegating every lookup to the FieldTypes snapshot. Most collaborators
 * are not used at construction time. Instead they are captured in the converter, render and edit
 * lambdas that the builders keep, so they run only when a field value is converted or shown.
 */
public class StructureFieldTypeManagerImpl implements StructureFieldTypeManager {
  private final FormatHelper myFormatHelper;
  private final ValueTextConverter myTextConverter;
  private final StructurePluginHelper myStructurePluginHelper;
  private final VelocityRequestContextFactory myVelocityContextFactory;
  private final VelocityTemplatingEngine myTemplatingEngine;
  private final RendererManager myRendererManager;
  private final CustomFieldTypeModuleDescriptors myModuleDescriptors;
  private final ConstantsManager myConstantsManager;
  /**
   * Used only inside date picker lambdas, to format and parse the text users type into the date
   * editor.
   */
  private final DateFieldFormat myDateFieldFormat;
  private final VersionManager myVersionManager;
  private final UserManager myUserManager;
  private final ProjectComponentManager myProjectComponentManager;
  private final SearchLinkGenerator mySearchLinkGenerator;
  private final LabelUtil myLabelUtil;
  /**
   * Supplies the sprint service wrapper. Its resolved state decides whether the sprint type is
   * built at all.
   */
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final TimeZoneManager myTimeZoneManager;
  private final RenderHelper myRenderHelper;

  /**
   * Holds the catalogue, with loadFieldTypes passed as its loader. Every public lookup reads the
   * catalogue through get(), so all of them see the same maps.
   */
  private final StrongLazyReference<FieldTypes> myFieldTypes = StrongLazyReference.create(this::loadFieldTypes);

  public StructureFieldTypeManagerImpl(FormatHelper formatHelper, ValueTextConverter textConverter,
    StructurePluginHelper structurePluginHelper, VelocityRequestContextFactory velocityContextFactory,
    VelocityTemplatingEngine templatingEngine, RendererManager rendererManager, CustomFieldTypeModuleDescriptors moduleDescriptors,
    ConstantsManager constantsManager, DateFieldFormat dateFieldFormat, VersionManager versionManager, UserManager userManager,
    ProjectComponentManager projectComponentManager, SearchLinkGenerator searchLinkGenerator, LabelUtil labelUtil,
    GreenHopperIntegration greenHopperIntegration, TimeZoneManager timeZoneManager, RenderHelper renderHelper)
  {
    myFormatHelper = formatHelper;
    myTextConverter = textConverter;
    myStructurePluginHelper = structurePluginHelper;
    myVelocityContextFactory = velocityContextFactory;
    myTemplatingEngine = templatingEngine;
    myRendererManager = rendererManager;
    myModuleDescriptors = moduleDescriptors;
    myConstantsManager = constantsManager;
    myDateFieldFormat = dateFieldFormat;
    myVersionManager = versionManager;
    myUserManager = userManager;
    myProjectComponentManager = projectComponentManager;
    mySearchLinkGenerator = searchLinkGenerator;
    myLabelUtil = labelUtil;
    myGreenHopperIntegration = greenHopperIntegration;
    myTimeZoneManager = timeZoneManager;
    myRenderHelper = renderHelper;
  }

  /**
   * Returns null when no type was registered for the info, for example the sprint type when it was
   * not built.
   */
  @Nullable
  @Override
  public <T> StructureFieldType<T> getFieldType(@NotNull StructureFieldTypeInfo<T> info) {
    return myFieldTypes.get().get(info);
  }

  /**
   * A key such as the float custom field type key maps to the NUMBER type. Keys outside the fixed
   * table in loadFieldTypes, or keys of types that were not built, return null.
   */
  @Nullable
  @Override
  public StructureFieldType<?> getFieldTypeByCustomFieldType(@NotNull String customFieldTypeKey) {
    return myFieldTypes.get().getByCustomFieldType(customFieldTypeKey);
  }

  /**
   * The list comes from the values of a map keyed by info, so its order follows that map's
   * iteration and not the order in which the types are declared.
   */
  @NotNull
  @Override
  public List<StructureFieldType<?>> getFieldTypes() {
    return myFieldTypes.get().getTypes();
  }

  /**
   * Creates a new builder for each type, sharing the same eight collaborators. The remaining
   * collaborators are used directly in the lambdas passed to the builder.
   */
  private <T> StructureFieldTypeBuilder<T> builder(StructureFieldTypeInfo<T> info) {
    return new StructureFieldTypeBuilder<>(info, myTextConverter, myStructurePluginHelper, myVelocityContextFactory,
      myTemplatingEngine, myRendererManager, myModuleDescriptors, myConstantsManager);
  }

  /**
   * Runs once to produce the snapshot. It builds every type, drops any type that was not built,
   * then indexes the rest by info and by custom field type key.
   */
  private FieldTypes loadFieldTypes() {
    // Links type infos to custom field type keys. The same table feeds
    // setSingleValuedCustomFieldType and setMultiValuedCustomFieldType through cftKeys::get, and
    // later the key index. Types missing from it (DURATION, ISSUE_TYPE, RESOLUTION, PRIORITY,
    // MULTI_COMPONENT) can only be found by info. SINGLE_SPRINT is listed here without a custom
    // field type setter, yet it is still indexed by key whenever it is built.
    Map<StructureFieldTypeInfo<?>, String> cftKeys = ImmutableMap.<StructureFieldTypeInfo<?>, String>builder()
      .put(StructureFieldTypeInfo.SINGLE_USER, "com.atlassian.jira.plugin.system.customfieldtypes:userpicker")
      .put(StructureFieldTypeInfo.DATE, "com.atlassian.jira.plugin.system.customfieldtypes:datepicker")
      .put(StructureFieldTypeInfo.SINGLE_LINE_TEXT, "com.atlassian.jira.plugin.system.customfieldtypes:textfield")
      .put(StructureFieldTypeInfo.MULTI_LINE_TEXT, "com.atlassian.jira.plugin.system.customfieldtypes:textarea")
      .put(StructureFieldTypeInfo.PROJECT, "com.atlassian.jira.plugin.system.customfieldtypes:project")
      .put(StructureFieldTypeInfo.SINGLE_VERSION, "com.atlassian.jira.plugin.system.customfieldtypes:version")
      .put(StructureFieldTypeInfo.NUMBER, "com.atlassian.jira.plugin.system.customfieldtypes:float")
      .put(StructureFieldTypeInfo.DATE_TIME, "com.atlassian.jira.plugin.system.customfieldtypes:datetime")
      .put(StructureFieldTypeInfo.MULTI_LABEL, "com.atlassian.jira.plugin.system.customfieldtypes:labels")
      .put(StructureFieldTypeInfo.MULTI_VERSION, "com.atlassian.jira.plugin.system.customfieldtypes:multiversion")
      .put(StructureFieldTypeInfo.SINGLE_SPRINT, "com.pyxis.greenhopper.jira:gh-sprint") // copies of keys from Custom Field Types
      .build();

    // Each element is one built type. Arrays.asList accepts the null that buildOptionally may
    // yield for sprints, and the filter below removes it. Some details worth tracing: DURATION
    // chooses its description key and error text by field id, so "timeestimate" gets the
    // remaining-estimate messages and an unknown id gets a null description and the original
    // error. DATE turns a date into epoch millis at start of day in the context's time zone.
    // DATE_TIME external conversion goes through the logged-in user's time zone in both
    // directions.
    List<StructureFieldType<?>> types = Arrays.asList(
      // userPicker
      // stores users by key
      builder(StructureFieldTypeInfo.SINGLE_USER).setSingleValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(new ConverterPair.SimpleConverterPair<>(ApplicationUser::getKey, myUserManager::getUserByKeyEvenWhenUnknown))
        .setTextFunction(ApplicationUser::getDisplayName)
        .addEditParameter("projectIdList", (value, field, config) -> config.getProjects().stream().map(Project::getId).collect(Collectors.toList()))
        .setExtendedValueFunction(CoreIdentities::user)
        .setSerializedToResolutionValueMapper(singleValueNameBackup(ApplicationUser::getName))
        .setValueResolver(resolveUser())
        .addConfigValidation(this::validateAssignee)
        .build(),

      // datePicker
      builder(StructureFieldTypeInfo.DATE).setSingleValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(new ConverterPair.SimpleConverterPair<>(Object::toString, LocalDate::parse))
        .setEditorConverter(ConverterPair.STRING.map(new ConverterPair.SimpleConverterPair<>(
          myDateFieldFormat::formatDatePicker, date -> StringUtils.isBlank(date) ? null : myDateFieldFormat.parseDatePicker(date)))
          .map(ConverterPair.LOCAL_DATE))
        .setExternalConverter(ConverterPair.STRING.map(new ConverterPair.SimpleConverterPair<>(Object::toString, LocalDate::parse)))
        .setTextFunction(localDate -> myDateFieldFormat.formatDatePicker(ConverterPair.LOCAL_DATE.format(localDate)))
        .addViewParameter("value",
          (value, field) -> value == null ? null : ConverterPair.LOCAL_DATE.format(value))
        .addEditParameter("inputField", (value, field, config) -> field.getId())
        .setExtendedValueFunction(ValueFormat.TIME,
          (value, ctx) -> value.atStartOfDay(ctx.getTimeZone().toZoneId()).toInstant().toEpochMilli())
        .build(),

      // duration
      // describes time tracking values
      builder(StructureFieldTypeInfo.DURATION)
        .setAllConverters(ConverterPair.STRING.map(new ConverterPair.DurationConverterPair(myFormatHelper)))
        .setStorageConverter(ConverterPair.LONG)
        .setTextFunction(myFormatHelper::formatDuration)
        .setViewFunction((value, field) -> value == null ? "" : myFormatHelper.formatDuration(value))
        .setEditTemplate("/templates/structure/field/duration-edit.vm")
        .addEditParameter("descriptionKey", (value, field, config) -> new InlineSwitch<String, String>(field.getId())
          .when("timeoriginalestimate", "timetracking.field.original.estimate.description")
          .when("timeestimate", "timetracking.field.remaining.estimate.description")
          .orElse(null))
        .addEditParameter("formattedValue", (value, field, config) -> value == null ? "" : myFormatHelper.formatDuration(value))
        .setExtendedValueFunction(ValueFormat.DURATION, (value, ctx) -> value)
        .setErrorCorrection((error, field) -> new InlineSwitch<String, I18nText>(field.getId())
          .when("timeoriginalestimate", new I18nText("createissue.error.original.estimate.invalid"))
          .when("timeestimate", new I18nText("createissue.error.remaining.estimate.invalid"))
          .when("timespent", new I18nText("s.column.editor.timespent.error"))
          .orElse(error))
        .build(),

      // textfield
      // represents value as string
      builder(StructureFieldTypeInfo.SINGLE_LINE_TEXT).setSingleValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(new ConverterPair.SimpleConverterPair<>(Function.identity(), Function.identity()))
        .setViewFunction((value, field) -> TextUtils.htmlEncode(value)) // todo rendererType
        .build(),

      // textareapicker
      // represents value as string
      // renderer type is from field.getProperties().getRendererType() = "atlassian-wiki-renderer"
      builder(StructureFieldTypeInfo.MULTI_LINE_TEXT).setSingleValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(new ConverterPair.SimpleConverterPair<>(Function.identity(), Function.identity()))
        .setViewFunction((value, field) ->
          "atlassian-wiki-renderer".equals(field.getProperties().getRendererType()) ?
            myRenderHelper.renderAsHTML(value) : myRenderHelper.renderAsText(value))
        .build(),

      // project picker
      builder(StructureFieldTypeInfo.PROJECT).setSingleValuedCustomFieldType(cftKeys::get)
        .setExtendedValueFunction(CoreIdentities::project)
        .setEditSelect(StructureFieldConfig::getProjects, Project::getId, Project::getName)
        .setSerializedToResolutionValueMapper(singleValueNameBackup(Project::getKey))
        .setValueResolver(singleValueNameResolve(Project::getKey, StructureFieldConfig::getProjects))
        .addViewParameter("isProjectVisible", (project, field) -> true)
        .addConfigValidation((value, field, config) -> validateSingleValue(value, field, config.getProjects(), Project::getId))
        .build(),

      // issue type
      builder(StructureFieldTypeInfo.ISSUE_TYPE).setIssueConstant(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE, "issuetype")
        .setExtendedValueFunction(CoreIdentities::issueType)
        .setSerializedToResolutionValueMapper(singleValueNameBackup(IssueConstant::getName))
        .setValueResolver(singleValueNameResolve(IssueConstant::getName, StructureFieldConfig::getIssueTypes))
        .addEditParameter("configOptionsJson",
          (value, field, config) -> StructureUtil.toJson(config.getIssueTypes().stream() // todo this should be element-specific
            .map(ic -> ImmutableMap.of("label", ic.getNameTranslation(), "value", ic.getId(), "icon", StructureUtil.nnv(ic.getCompleteIconUrl(), ""), "selected", Objects.equals(ic, value)))
            .collect(Collectors.toList()))
        )
        .addConfigValidation((value, field, config) -> validateSingleValue(value, field, config.getIssueTypes(), IssueConstant::getId))
        .build(),

      // resolution picker
      builder(StructureFieldTypeInfo.RESOLUTION).setIssueConstant(ConstantsManager.CONSTANT_TYPE.RESOLUTION, "resolution")
        .setExtendedValueFunction(CoreIdentities::resolution)
        .setSerializedToResolutionValueMapper(singleValueNameBackup(IssueConstant::getName))
        .setValueResolver(singleValueNameResolve(IssueConstant::getName, StructureFieldConfig::getResolutions))
        .setEditSelect(StructureFieldConfig::getResolutions, IssueConstant::getId, IssueConstant::getNameTranslation)
        .build(),

      // priority picker
      builder(StructureFieldTypeInfo.PRIORITY).setIssueConstant(ConstantsManager.CONSTANT_TYPE.PRIORITY, "priority")
        .setExtendedValueFunction(CoreIdentities::priority)
        .setSerializedToResolutionValueMapper(singleValueNameBackup(IssueConstant::getName))
        .setValueResolver(singleValueNameResolve(IssueConstant::getName, StructureFieldConfig::getPriorities))
        .addViewParameter("priority", (value, field) -> Optional.<Priority>ofNullable(value))
        .addEditParameter("priorities", (value, field, config) -> config.getPriorities())
        .addConfigValidation((value, field, config) -> validateSingleValue(value, field, config.getPriorities(), IssueConstant::getId))
        .build(),

      // versionpicker
      // value is version id
      builder(StructureFieldTypeInfo.SINGLE_VERSION).setSingleValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(ConverterPair.LONG.map(new ConverterPair.SimpleConverterPair<>(Version::getId, myVersionManager::getVersion)))
        .setExtendedValueFunction(CoreIdentities::version)
        .setSerializedToResolutionValueMapper(singleValueNameBackup(Version::getName))
        .setValueResolver(singleValueNameResolve(Version::getName, StructureFieldConfig::getVersions))
        .addViewParameter("value", (value, field) -> value == null ? null : Collections.singletonList(value))
        .addEditParameters(this::getVersionEditParameters)
        .addConfigValidation((value, field, config) -> validateSingleValue(value, field, config.getVersions(), Version::getId))
        .build(),

      // datetimepicker
      // value is timestamp (number of ms)
      builder(StructureFieldTypeInfo.DATE_TIME).setSingleValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(ConverterPair.LONG.map(new ConverterPair.SimpleConverterPair<>(Date::getTime, Date::new)))
        .setExtendedValueFunction(ValueFormat.TIME, (value, ctx) -> value.getTime())
        .setExternalConverter(ConverterPair.STRING.map(new ConverterPair.SimpleConverterPair<>(Object::toString, LocalDateTime::parse))
          .map(new ConverterPair.SimpleConverterPair<>(
            date -> date.toInstant().atZone(myTimeZoneManager.getLoggedInUserTimeZone().toZoneId()).toLocalDateTime(),
            localDateTime -> Date.from(localDateTime.atZone(myTimeZoneManager.getLoggedInUserTimeZone().toZoneId()).toInstant()))
          ))
        .build(),

      // floatfield
      builder(StructureFieldTypeInfo.NUMBER).setSingleValuedCustomFieldType(cftKeys::get)
        .setExtendedValueFunction(ValueFormat.NUMBER, (value, ctx) -> value)
        .build(),

      // label
      // nonexclusively represents issue labels with strings
      builder(StructureFieldTypeInfo.MULTI_LABEL).setAllConverters(ConverterPair.STRING_LIST)
        .setViewTemplate("templates/plugins/fields/view/view-label.vm")
        .addViewParameters((value, field) -> ImmutableMap.of(
          "fieldId", field.getId(), "customField", field, "labelUtil", myLabelUtil, "value", labels(value), "labels", labels(value)))
        .setEditTemplate("templates/plugins/fields/edit/edit-label.vm")
        .addEditParameters((value, field, config) -> ImmutableMap.of(
          "fieldId", field.getId(), "customField", field, "labels", labels(value), "value", false))
        .setExtendedValueFunction(labels -> labels.stream().map(CoreIdentities::label).collect(Collectors.toList()))
        .addConfigValidation((value, field, config) -> Response.value(value == null || value.isEmpty() ? null : value))
        .build(),

      // multi version picker
      builder(StructureFieldTypeInfo.MULTI_VERSION).setMultiValuedCustomFieldType(cftKeys::get)
        .setExtendedValueFunction(versions -> versions.stream().map(CoreIdentities::version).collect(Collectors.toList()))
        .setSerializedToResolutionValueMapper(multiValueNameBackup(Version::getName))
        .setValueResolver(multiValueNameResolve(Version::getName, StructureFieldConfig::getVersions))
        .addEditParameters(this::getVersionEditParameters)
        .addConfigValidation((value, field, config) -> validateMultiValue(value, field, config.getVersions(), Version::getId))
        .build(),

      // component picker
      // value is a list of component ids
      builder(StructureFieldTypeInfo.MULTI_COMPONENT)
        .setAllConverters(ConverterPair.STRING_LIST
          .map(ConverterPair.LONG
            .map(new ConverterPair.SimpleConverterPair<>(ProjectComponent::getId, myProjectComponentManager::getProjectComponent))
            .list()))
        .setViewTemplate("templates/jira/issue/field/components-columnview.vm")
        .addViewParameters((value, field) -> ImmutableMap.of("components", value == null ? Collections.emptyList() : value,
          "searchLinkGenerator", mySearchLinkGenerator))
        .setEditTemplate("/templates/structure/field/components-edit.vm")
        .addEditParameters((value, field, config) -> ImmutableMap.of(
          "components", config.getComponents(),
          "currentComponents", value == null ? Collections.emptyList() : value.stream().filter(pc -> !pc.isArchived()).map(ProjectComponent::getId).collect(Collectors.toSet()),
          "archivedComponents", value == null ? Collections.emptyList() : value.stream().filter(ProjectComponent::isArchived).collect(Collectors.toSet())
        ))
        .setExtendedValueFunction(components -> components.stream().map(CoreIdentities::component).collect(Collectors.toList()))
        .setSerializedToResolutionValueMapper(multiValueNameBackup(ProjectComponent::getName))
        .setValueResolver(multiValueNameResolve(ProjectComponent::getName, StructureFieldConfig::getComponents))
        .addConfigValidation((value, field, config) -> validateMultiValue(value, field, config.getComponents(), ProjectComponent::getId))
        .build(),

      // sprint picker
      builder(StructureFieldTypeInfo.SINGLE_SPRINT)
        .setAllConverters(ConverterPair.STRING
          .map(ConverterPair.LONG)
          .map(new ConverterPair.SimpleConverterPair<>
            (Sprint::getSprintId, myGreenHopperIntegration.getSprintServicesWrapper()::getSprint)))
        .setTextFunction(Sprint::getName)
        .setViewFunction((value, field) -> value == null ? "" : TextUtils.htmlEncode(value.getName()))
        .setEditSelect(StructureFieldConfig::getSprints, Sprint::getSprintId, Sprint::getName)
        .setExtendedValueFunction(value -> CoreIdentities.sprint(value.getSprintId()))
        .addConfigValidation((value, field, config) -> validateSingleValue(value, field, config.getSprints(), Sprint::getSprintId))
        .setSerializedToResolutionValueMapper(singleValueNameBackup(Sprint::getName))
        .setValueResolver(singleValueNameResolve(Sprint::getName, StructureFieldConfig::getSprints))
        .buildOptionally(myGreenHopperIntegration.getSprintServicesWrapper().isResolved())
    );

    // Keys each type by its own getInfo, which is what makes the cast in FieldTypes.get match.
    // Collectors.toMap throws IllegalStateException if two built types report equal infos. The
    // nonNull filter drops a sprint type left out by buildOptionally.
    Map<StructureFieldTypeInfo<?>, StructureFieldType<?>> typesByInfo = types.stream().filter(Objects::nonNull)
      .collect(Collectors.toMap(StructureFieldType::getInfo, Function.identity()));
    // Inverts cftKeys, but only for infos that were built. If the sprint type is missing, its key
    // gets no entry and getFieldTypeByCustomFieldType returns null for it. The eleven key strings
    // are distinct, so this toMap cannot collide.
    Map<String, StructureFieldType<?>> typesByKey = cftKeys.entrySet().stream()
      .filter(e -> typesByInfo.containsKey(e.getKey()))
      .collect(Collectors.toMap(Map.Entry::getValue, e -> typesByInfo.get(e.getKey())));
    // Copies the values into a list so the snapshot's list is separate from the map view.
    return new FieldTypes(new ArrayList<>(typesByInfo.values()), typesByInfo, typesByKey);
  }

  <T> BiFunction<T, StructureField<T>, Map<String, Object>> singleValueNameBackup(Function<T, String> getName) {
    // Produces a one-entry map from the field's serialized form of the value to the name given by
    // getName, such as a project's key or a version's name. The single value resolvers later use
    // that serialized string to look the name up again.
    return (value, field) -> Collections.singletonMap(field.getType().serializeValue(value), getName.apply(value));
  }

  <T> BiFunction<List<T>, StructureField<List<T>>, Map<String, Object>> multiValueNameBackup(Function<T, String> getName) {
    // Serializes each element as a one-element list, then reads the JSON array back and takes its
    // first string. This yields the same per-element strings that getExternalValues gets when it
    // splits a whole serialized list. The result maps each of those strings to the element's name.
    return (value, field) -> value.stream()
      .collect(Collectors.toMap(i -> getListFromSerialized(field.getType().serializeValue(Collections.singletonList(i))).get(0),
        getName));
  }

  /**
   * Expects a JSON array and returns its entries as strings. It is used for both one-element and
   * whole-list serialized values.
   */
  List<String> getListFromSerialized(String serialized) {
    return StructureUtil.getStringList(StructureUtil.fromJson(serialized, List.class));
  }

  <T> QuadFunction<Map<String, Object>, String, StructureField<T>, StructureFieldConfig, Response<T>> singleValueNameResolve(
    Function<T, String> getName, Function<StructureFieldConfig, Collection<T>> getOptions)
  {
    // Looks up the name backed up for the serialized value, then searches the config's options for
    // one with an equal name. For example, a backup of "Bug" and an issue type named "Bug" among
    // the config's issue types resolves to that type. With no match, the error names the field and
    // the backed-up name, or the serialized value itself when no name was recorded.
    return (valueMapping, serializedValue, field, config) -> {
      Object externalValue = valueMapping.get(serializedValue);
      // Objects.toString with a null default keeps a missing backup as null instead of the text
      // "null", so it matches only an option whose name is null.
      T resolved = resolveByName(Objects.toString(externalValue, null), getOptions.apply(config), getName);
      return Optional.ofNullable(resolved)
        .map(Response::value)
        .orElseGet(() -> Response.error(new I18nText("s.ext.type.memo.error.misconfigured-field", field.getName(),
          Objects.toString(externalValue, serializedValue))));
    };
  }

  /**
   * Resolves by user name through the user manager rather than from the config's options. The
   * config argument is not consulted, so any existing user name resolves, whether or not the
   * config would allow that user.
   */
  QuadFunction<Map<String, Object>, String, StructureField<ApplicationUser>, StructureFieldConfig, Response<ApplicationUser>> resolveUser() {
    return (valueMapping, serializedValue, field, config) -> {
      // The backed-up name is the one recorded by singleValueNameBackup(ApplicationUser::getName)
      // for the SINGLE_USER type.
      Object userName = valueMapping.get(serializedValue);
      ApplicationUser resolved = myUserManager.getUserByName(Objects.toString(userName, null));
      return Optional.ofNullable(resolved)
        .map(Response::value)
        .orElseGet(() -> Response.error(new I18nText("s.ext.type.memo.error.misconfigured-field", field.getName(),
          Objects.toString(userName, serializedValue))));
    };
  }

  <T> QuadFunction<Map<String, Object>, String, StructureField<List<T>>, StructureFieldConfig, Response<List<T>>> multiValueNameResolve(
    Function<T, String> getName, Function<StructureFieldConfig, Collection<T>> getOptions)
  {
    // Splits the serialized list, maps each element to its backed-up name, and resolves each name
    // against the config's options. getExternalValues already drops elements with no backup entry,
    // so they disappear without an error. Elements that have a name but no matching option are
    // reported. For example, names "1.0" and "2.0" with only "1.0" configured give an
    // error-with-value carrying version 1.0 and naming 2.0.
    return (valueMapping, serializedValue, field, config) -> {
      // getOptions is applied once per element, so the config's option collection is fetched again
      // for every item in the list.
      List<Pair<Object, T>> resolution = getExternalValues(valueMapping, serializedValue)
        .map(externalValue -> Pair.of(externalValue, resolveByName(Objects.toString(externalValue, null), getOptions.apply(config), getName)))
        .collect(Collectors.toList());
      // Keeps the unmatched names as strings so the error message can list them.
      List<String> absent = resolution.stream().filter(p -> p.getValue() == null).map(p -> String.valueOf(p.getKey())).collect(Collectors.toList());
      List<T> present = resolution.stream().map(Pair::getValue).filter(Objects::nonNull).collect(Collectors.toList());
      // When every name resolved, a plain value is returned, which may be an empty list. Otherwise
      // the resolved part is still returned alongside the error.
      return absent.isEmpty() ? Response.value(present) : new Response.ErrorWithValueResponse<>(present,
        new I18nText("s.ext.type.memo.error.misconfigured-field", field.getName(), absent));
    };
  }

  Stream<Object> getExternalValues(Map<String, Object> backupValueMapping, Object backupItemSerializedValue) {
    // String.valueOf turns a null serialized value into the text "null" before parsing. Strings
    // missing from the backup map become null and are removed here, so callers never see them.
    return StructureUtil.getStringList(StructureUtil.fromJson(String.valueOf(backupItemSerializedValue), List.class))
      .stream().map(backupValueMapping::get).filter(Objects::nonNull);
  }

  <T> T resolveByName(String name, Collection<T> options, Function<T, String> getName) {
    // Performs a linear scan and returns the first option whose name equals the given one, or null
    // if none does. When two options share a name, the earlier one in the collection wins.
    return options.stream().filter(option -> Objects.equals(name, getName.apply(option))).findFirst().orElse(null);
  }

  /**
   * Shared by the single and multi version types; the value and field arguments are ignored. It
   * drops archived versions first, then splits the rest by released flag. A flag with no versions
   * has no group, so getOrDefault supplies an empty list. The archived list is always empty.
   */
  private <T> Map<String, Object> getVersionEditParameters(T value, StructureField<T> field, StructureFieldConfig config) {
    Map<Boolean, List<Version>> grouped = config.getVersions().stream()
      .filter(version -> !version.isArchived())
      .collect(Collectors.groupingBy(Version::isReleased));
    return ImmutableMap.of(
      "releasedVersion", grouped.getOrDefault(true, Collections.emptyList()),
      "unreleasedVersion", grouped.getOrDefault(false, Collections.emptyList()),
      "archivedVersions", Collections.emptyList()
    );
  }

  /**
   * A null list yields an empty set, so the label templates never receive null. Each string is
   * wrapped in a Label with null id and issue, and the results are collected into a set.
   */
  private Set<Label> labels(List<String> strings) {
    if (strings == null) {
      return Collections.emptySet();
    }
    return strings.stream()
      .map(s -> new Label(null, null, s))
      .collect(Collectors.toSet());
  }

  /**
   * Applies only to the field with id "assignee" and only to a non-null user. Any other user
   * field, and a null user, pass through unchanged as a value response.
   */
  private Response<ApplicationUser> validateAssignee(ApplicationUser user, StructureField<ApplicationUser> field, StructureFieldConfig config) {
    if (user != null && "assignee".equals(field.getId())) {
      if (!config.isUserAssignable(user)) {
        // The error shows the user's view text, in the same message shape as the other validators.
        return Response.error("s.ext.type.memo.error.misconfigured-field", field.getName(), field.getType().getViewText(user));
      }
    }
    return Response.value(user);
  }

  /**
   * Compares by id rather than by object, so an equal id from a freshly loaded object still
   * matches. For example, a project with id 10000 passes when any configured project has id 10000.
   * Otherwise the error shows the value's view text.
   */
  private <T> Response<T> validateSingleValue(T value, StructureField<T> field, Collection<T> allowedValues, Function<T, Object> getId) {
    Object validatedId = getId.apply(value);
    boolean isValid = allowedValues.stream().map(getId).anyMatch(id -> Objects.equals(id, validatedId));
    if (isValid) {
      return Response.value(value);
    }
    else {
      return Response.error("s.ext.type.memo.error.misconfigured-field", field.getName(), field.getType().getViewText(value));
    }
  }

  /**
   * Splits the list into allowed and rejected elements by id. A null element counts as rejected.
   * If anything is rejected, the allowed part is returned alongside the error; for example, [A, B]
   * with only A allowed returns [A] and names B. An empty list becomes a null value.
   */
  private <T> Response<List<T>> validateMultiValue(List<T> value, StructureField<List<T>> field, Collection<T> allowed,
    Function<T, Object> getId)
  {
    Set<Object> allowedIds = allowed.stream().map(getId).collect(Collectors.toSet());
    // groupingBy creates only the groups that occur, so either key may be missing. That is why
    // passed and failed are checked for null below.
    Map<Boolean, List<T>> grouped = value.stream().collect(Collectors.groupingBy(v -> v != null && allowedIds.contains(getId.apply(v))));
    List<T> passed = grouped.get(true);
    List<T> failed = grouped.get(false);
    if (failed != null && !failed.isEmpty()) {
      I18nText error = new I18nText("s.ext.type.memo.error.misconfigured-field", field.getName(), field.getType().getViewText(failed));
      // When every element failed, the value carried with the error is null rather than an empty
      // list.
      return new Response.ErrorWithValueResponse<>(passed != null && !passed.isEmpty() ? passed : null, error);
    }
    else {
      // An empty list is reported as no value, matching how the label validation treats an empty
      // list.
      return Response.value(value.isEmpty() ? null : value);
    }
  }

  /**
   * Picks a value by comparing one subject key against successive when() cases. If several cases
   * match, the last matching case wins. Used by the duration type to pick messages by field id.
   */
  private static class InlineSwitch<K, V> {
    private final K myKey;
    private V myValue;

    private InlineSwitch(K key) {
      myKey = key;
    }

    public InlineSwitch<K, V> when(K key, V value) {
      // Objects.equals lets a null subject match a null case key without throwing.
      if (Objects.equals(key, myKey)) {
        myValue = value;
      }
      return this;
    }

    public V orElse(V elseValue) {
      // A case that matched with a null value cannot be told apart from no match, so the fallback
      // is returned in both situations.
      return myValue == null ? elseValue : myValue;
    }
  }

  /**
   * Immutable snapshot of three views over the same built types, created once by loadFieldTypes
   * and shared by all lookups.
   */
  private static class FieldTypes {
    private final List<StructureFieldType<?>> myTypes;
    private final Map<StructureFieldTypeInfo<?>, StructureFieldType<?>> myTypesByInfo;
    private final Map<String, StructureFieldType<?>> myTypesByKey;

    private FieldTypes(List<StructureFieldType<?>> types, Map<StructureFieldTypeInfo<?>,
      StructureFieldType<?>> typesByInfo, Map<String, StructureFieldType<?>> typesByKey)
    {
      myTypes = types;
      myTypesByInfo = typesByInfo;
      myTypesByKey = typesByKey;
    }

    public List<StructureFieldType<?>> getTypes() {
      return myTypes;
    }

    public <T> StructureFieldType<T> get(StructureFieldTypeInfo<T> info) {
      // This unchecked cast holds because each type is stored under its own getInfo, so the info's
      // T matches the stored type.
      return (StructureFieldType<T>) myTypesByInfo.get(info);
    }

    public StructureFieldType<?> getByCustomFieldType(String customFieldTypeKey) {
      // Returns null for keys that are not in the fixed table, and for keys whose type was not
      // built.
      return myTypesByKey.get(customFieldTypeKey);
    }
  }
}
