/*
 * Builds and serves a fixed registry of structure field types, each one combining converters
 * between storage, editor and external forms with rendering, validation and backup mapping. Every
 * public lookup goes through myFieldTypes, which runs loadFieldTypes on its first get() and
 * returns that result from then on. loadFieldTypes configures one StructureFieldTypeBuilder per
 * type info. Option-backed types share setupSingleValuedBuilder or setupMultiValuedBuilder, which
 * wire editing, parsing, validation and value resolution to option sources looked up by key. The
 * built types are then indexed by type info and by host custom field type key.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.optionsource.OptionSourceService;
import com.almworks.jira.structure.optionsource.OptionSourceSpec;
import com.almworks.jira.structure.optionsource.OptionSourceTools;
import com.almworks.jira.structure.optionsource.TypedOptionSource;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldType;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeManager;
import com.almworks.jira.structure.util.FormatHelper;
import com.almworks.jira.structure.util.RenderHelper;
import com.almworks.jira.structure.util.Response;
import com.almworks.jira.structure.util.ValueTextConverter;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.Sprint;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelUtil;
import com.atlassian.jira.issue.views.SearchLinkGenerator;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptors;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.google.common.collect.ImmutableMap;
import com.opensymphony.util.TextUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructureFieldTypeManagerImpl implements StructureFieldTypeManager {
  private final FormatHelper myFormatHelper;
  private final ValueTextConverter myTextConverter;
  private final StructurePluginHelper myStructurePluginHelper;
  private final VelocityRequestContextFactory myVelocityContextFactory;
  private final VelocityTemplatingEngine myTemplatingEngine;
  private final RendererManager myRendererManager;
  private final CustomFieldTypeModuleDescriptors myModuleDescriptors;
  private final ConstantsManager myConstantsManager;
  private final DateFieldFormat myDateFieldFormat;
  private final VersionManager myVersionManager;
  private final ProjectComponentManager myProjectComponentManager;
  private final SearchLinkGenerator mySearchLinkGenerator;
  private final LabelUtil myLabelUtil;
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final TimeZoneManager myTimeZoneManager;
  private final RenderHelper myRenderHelper;
  private final OptionSourceTools myOptionSourceTools;
  private final OptionSourceService myOptionSourceService;

  /**
   * The registry is not built in the constructor, so creating this manager resolves no option
   * source and does not ask the sprint services wrapper whether it is available; that work happens
   * on the first lookup.
   */
  private final StrongLazyReference<FieldTypes> myFieldTypes = StrongLazyReference.create(this::loadFieldTypes);

  public StructureFieldTypeManagerImpl(FormatHelper formatHelper, ValueTextConverter textConverter,
    StructurePluginHelper structurePluginHelper, VelocityRequestContextFactory velocityContextFactory,
    VelocityTemplatingEngine templatingEngine, RendererManager rendererManager,
    CustomFieldTypeModuleDescriptors moduleDescriptors, ConstantsManager constantsManager,
    DateFieldFormat dateFieldFormat, VersionManager versionManager,
    ProjectComponentManager projectComponentManager, SearchLinkGenerator searchLinkGenerator, LabelUtil labelUtil,
    GreenHopperIntegration greenHopperIntegration, TimeZoneManager timeZoneManager, RenderHelper renderHelper,
    OptionSourceTools optionSourceTools, OptionSourceService optionSourceService)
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
    myProjectComponentManager = projectComponentManager;
    mySearchLinkGenerator = searchLinkGenerator;
    myLabelUtil = labelUtil;
    myGreenHopperIntegration = greenHopperIntegration;
    myTimeZoneManager = timeZoneManager;
    myRenderHelper = renderHelper;
    myOptionSourceTools = optionSourceTools;
    myOptionSourceService = optionSourceService;
  }

  @Override
  @Nullable
  public <T> StructureFieldType<T> getFieldType(@NotNull StructureFieldTypeInfo<T> info) {
    // Null when no type was registered for info, which includes any type dropped as null during
    // loading.
    return myFieldTypes.get().get(info);
  }

  @Override
  @Nullable
  public StructureFieldType<?> getFieldTypeByCustomFieldType(@NotNull String customFieldTypeKey) {
    // Only types listed in cftKeys are reachable here, so DURATION, ISSUE_TYPE, PRIORITY and
    // MULTI_COMPONENT always give null, as does the sprint key when that type was not built.
    return myFieldTypes.get().getByCustomFieldType(customFieldTypeKey);
  }

  @Override
  @NotNull
  public List<StructureFieldType<?>> getFieldTypes() {
    // The list comes from the values of the map built by Collectors.toMap, so its order is not the
    // declaration order in loadFieldTypes.
    return myFieldTypes.get().getTypes();
  }

  /**
   * Each type gets a fresh builder that carries these shared collaborators; the remaining fields
   * reach a type only through the lambdas passed to its builder.
   */
  private <T> StructureFieldTypeBuilder<T> builder(StructureFieldTypeInfo<T> info) {
    return new StructureFieldTypeBuilder<>(info,
      myTextConverter, myStructurePluginHelper, myVelocityContextFactory, myTemplatingEngine, myRendererManager,
      myModuleDescriptors, myConstantsManager);
  }

  private FieldTypes loadFieldTypes() {
    // Pairs type infos with host custom field type keys. Builders read it through cftKeys::get,
    // and the reverse index at the end of this method is built from it. ImmutableMap rejects a
    // repeated info at build(). Two infos mapped to the same key would make the reverse toMap
    // below throw IllegalStateException.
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
      .put(StructureFieldTypeInfo.SINGLE_SPRINT, "com.pyxis.greenhopper.jira:gh-sprint")
      .put(StructureFieldTypeInfo.MULTI_USER, "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker")
      .put(StructureFieldTypeInfo.SINGLE_GROUP, "com.atlassian.jira.plugin.system.customfieldtypes:grouppicker")
      .put(StructureFieldTypeInfo.MULTI_GROUP, "com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker")
      .put(StructureFieldTypeInfo.SINGLE_OPTION, "com.atlassian.jira.plugin.system.customfieldtypes:select")
      .put(StructureFieldTypeInfo.MULTI_OPTION, "com.atlassian.jira.plugin.system.customfieldtypes:multiselect")
      .build();
    // One builder chain per type, in this order. Several chain patterns recur. DATE stores ISO
    // text via LocalDate toString/parse, and its editor turns a blank date-picker string into
    // null. Its TIME extended value is the start of that day in the context's zone, in epoch
    // millis. DURATION uses the duration text converter for every form but stores a long.
    // DATE_TIME stores epoch millis and converts external values in the logged-in user's time
    // zone. The sprint type uses buildOptionally, so it can be absent when the sprint services are
    // unavailable.
    List<StructureFieldType<?>> types = Arrays.asList(
      builder(StructureFieldTypeInfo.SINGLE_USER)
        .setSingleValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(storageConverterSV("USERS"))
        .setTextFunction(ApplicationUser::getDisplayName)
        .setExtendedValueFunction(CoreIdentities::user)
        .withSetup((builder) -> setupSingleValuedBuilder(builder, "USERS"))
        .build(),

      builder(StructureFieldTypeInfo.DATE)
        .setSingleValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(new ConverterPair.SimpleConverterPair<>(Object::toString, LocalDate::parse))
        .setEditorConverter(ConverterPair.STRING.map(new ConverterPair.SimpleConverterPair<>(
          myDateFieldFormat::formatDatePicker,
          date -> StringUtils.isBlank(date) ? null : myDateFieldFormat.parseDatePicker(date))).map(ConverterPair.LOCAL_DATE))
        .setExternalConverter(ConverterPair.STRING.map(new ConverterPair.SimpleConverterPair<>(Object::toString, LocalDate::parse)))
        .setTextFunction(localDate -> myDateFieldFormat.formatDatePicker(ConverterPair.LOCAL_DATE.format(localDate)))
        .addViewParameter("value", (value, field) -> value == null ? null : ConverterPair.LOCAL_DATE.format(value))
        .addEditParameter("inputField", (value, field, config) -> field.getId())
        .setExtendedValueFunction(ValueFormat.TIME, (value, ctx) -> value.atStartOfDay(ctx.getTimeZone().toZoneId()).toInstant().toEpochMilli())
        .build(),

      builder(StructureFieldTypeInfo.DURATION)
        .setAllConverters(ConverterPair.STRING.map(new ConverterPair.DurationConverterPair(myFormatHelper)))
        .setStorageConverter(ConverterPair.LONG)
        .setTextFunction(myFormatHelper::formatDuration)
        .setViewFunction((value, field) -> value == null ? "" : myFormatHelper.formatDuration(value.longValue()))
        .setEditTemplate("/templates/structure/field/duration-edit.vm")
        .addEditParameter("descriptionKey", (value, field, config) -> {
          // The switch on field id picks the help text key: "timeoriginalestimate" gives the
          // original-estimate description, "timeestimate" the remaining-estimate one, and any
          // other id, such as "timespent", gives null.
          InlineSwitch<String, String> inline = new InlineSwitch<>(field.getId());
          return inline
            .when("timeoriginalestimate", "timetracking.field.original.estimate.description")
            .when("timeestimate", "timetracking.field.remaining.estimate.description")
            .orElse(null);
        })
        .addEditParameter("formattedValue", (value, field, config) -> value == null ? "" : myFormatHelper.formatDuration(value.longValue()))
        .setExtendedValueFunction(ValueFormat.DURATION, (value, ctx) -> value)
        .setErrorCorrection((error, field) -> {
          // The incoming parse error is swapped for a field-specific message for three
          // time-tracking ids. For example, field id "timespent" yields
          // s.column.editor.timespent.error, and any other id keeps the original error.
          InlineSwitch<String, I18nText> inline = new InlineSwitch<>(field.getId());
          return inline
            .when("timeoriginalestimate", new I18nText("createissue.error.original.estimate.invalid"))
            .when("timeestimate", new I18nText("createissue.error.remaining.estimate.invalid"))
            .when("timespent", new I18nText("s.column.editor.timespent.error"))
            .orElse(error);
        })
        .build(),

      builder(StructureFieldTypeInfo.SINGLE_LINE_TEXT)
        .setSingleValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(new ConverterPair.SimpleConverterPair<>(Function.identity(), Function.identity()))
        .setViewFunction((value, field) -> TextUtils.htmlEncode(value))
        .build(),

      builder(StructureFieldTypeInfo.MULTI_LINE_TEXT)
        .setSingleValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(new ConverterPair.SimpleConverterPair<>(Function.identity(), Function.identity()))
        .setViewFunction((value, field) -> "atlassian-wiki-renderer".equals(field.getProperties().getRendererType()) ?
          myRenderHelper.renderAsHTML(value) : myRenderHelper.renderAsText(value))
        .build(),

      builder(StructureFieldTypeInfo.PROJECT)
        .setSingleValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(ConverterPair.JSON.map(new ConverterPair.SimpleConverterPair<>(v -> ((Long) v).doubleValue(), Function.identity()))
          .map(itemConverter(unconstrainedOptionSource("PROJECTS"))))
        .setExtendedValueFunction(CoreIdentities::project)
        .addViewParameter("isProjectVisible", (value, field) -> true)
        .withSetup(b -> setupSingleValuedBuilder(b, "PROJECTS"))
        .build(),

      builder(StructureFieldTypeInfo.ISSUE_TYPE)
        .setIssueConstant(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE, "issuetype")
        .setExtendedValueFunction(CoreIdentities::issueType)
        .withSetup(b -> setupSingleValuedBuilder(b, "ISSUE_TYPES"))
        .build(),

      builder(StructureFieldTypeInfo.PRIORITY)
        .setIssueConstant(ConstantsManager.CONSTANT_TYPE.PRIORITY, "priority")
        .setExtendedValueFunction(CoreIdentities::priority)
        .addViewParameter("priority", (value, field) -> Optional.ofNullable(value))
        .withSetup(b -> setupSingleValuedBuilder(b, "PRIORITIES"))
        .build(),

      builder(StructureFieldTypeInfo.SINGLE_VERSION)
        .setSingleValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(storageConverterSV("VERSIONS"))
        .setExtendedValueFunction(CoreIdentities::version)
        .addViewParameter("value", (value, field) -> value == null ? null : Collections.singletonList(value))
        .withSetup(b -> setupSingleValuedBuilder(b, "VERSIONS"))
        .build(),

      builder(StructureFieldTypeInfo.DATE_TIME)
        .setSingleValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(ConverterPair.LONG.map(new ConverterPair.SimpleConverterPair<>(Date::getTime, Date::new)))
        .setExtendedValueFunction(ValueFormat.TIME, (value, ctx) -> value.getTime())
        .setExternalConverter(ConverterPair.STRING.map(new ConverterPair.SimpleConverterPair<>(Object::toString, LocalDateTime::parse)).map(
          new ConverterPair.SimpleConverterPair<>(
            date -> date.toInstant().atZone(myTimeZoneManager.getLoggedInUserTimeZone().toZoneId()).toLocalDateTime(),
            localDateTime -> Date.from(localDateTime.atZone(myTimeZoneManager.getLoggedInUserTimeZone().toZoneId()).toInstant()))))
        .build(),

      builder(StructureFieldTypeInfo.NUMBER)
        .setSingleValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(ConverterPair.JSON.map(ConverterPair.UnsafeCastConverterPair.instance()))
        .setExtendedValueFunction(ValueFormat.NUMBER, (value, ctx) -> value)
        .build(),

      builder(StructureFieldTypeInfo.MULTI_LABEL)
        .setAllConverters(ConverterPair.STRING_LIST)
        .setViewTemplate("templates/plugins/fields/view/view-label.vm")
        .addViewParameters((value, field) -> ImmutableMap.of(
          "fieldId", field.getId(),
          "customField", field,
          "labelUtil", myLabelUtil,
          "value", labels(value),
          "labels", labels(value)))
        .setEditTemplate("templates/plugins/fields/edit/edit-label.vm")
        .addEditParameters((value, field, config) -> ImmutableMap.of(
          "fieldId", field.getId(),
          "customField", field,
          "labels", labels(value),
          "value", Boolean.FALSE))
        .setExtendedValueFunction(labels -> labels.stream().map(CoreIdentities::label).collect(Collectors.toList()))
        .<List<String>>addConfigValidation((value, field, config) -> Response.value(value == null || value.isEmpty() ? null : value))
        .setMultiValued(true)
        .setPostParseCorrection((input, value) -> value == null ? null : value.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList()))
        .build(),

      builder(StructureFieldTypeInfo.MULTI_VERSION)
        .setMultiValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(ConverterPair.JSON
          .map(new ConverterPair.DoubleListConverterPair())
          .map(new ConverterPair.SimpleConverterPair<>(Long::doubleValue, Double::longValue).map(
            new ConverterPair.SimpleConverterPair<>(Version::getId, myVersionManager::getVersion)).list()))
        .setExtendedValueFunction(versions -> versions.stream().map(CoreIdentities::version).collect(Collectors.toList()))
        .withSetup((b) -> setupMultiValuedBuilder(b, "VERSIONS"))
        .build(),

      builder(StructureFieldTypeInfo.MULTI_COMPONENT)
        .setAllConverters(ConverterPair.STRING_LIST
          .map(ConverterPair.LONG.map(
            new ConverterPair.SimpleConverterPair<>(ProjectComponent::getId, myProjectComponentManager::getProjectComponent))
            .list()))
        .setViewTemplate("templates/jira/issue/field/components-columnview.vm")
        .addViewParameters((value, field) -> ImmutableMap.of("components", value == null ? Collections.emptyList() : value,
          "searchLinkGenerator", mySearchLinkGenerator))
        .setExtendedValueFunction(components -> components.stream().map(CoreIdentities::component).collect(Collectors.toList()))
        .withSetup((b) -> setupMultiValuedBuilder(b, "COMPONENTS"))
        .build(),

      builder(StructureFieldTypeInfo.SINGLE_SPRINT)
        .setAllConverters(ConverterPair.STRING.map(ConverterPair.LONG)
          .map(new ConverterPair.SimpleConverterPair<>(Sprint::getSprintId, myGreenHopperIntegration.getSprintServicesWrapper()::getSprint)))
        .setTextFunction(Sprint::getName)
        .setViewFunction((value, field) -> value == null ? "" : TextUtils.htmlEncode(value.getName()))
        .setExtendedValueFunction((value) -> CoreIdentities.sprint(value.getSprintId()))
        .withSetup((b) -> setupSingleValuedBuilder(b, "SPRINTS"))
        .buildOptionally(myGreenHopperIntegration.getSprintServicesWrapper().isAvailable()),

      builder(StructureFieldTypeInfo.MULTI_USER)
        .setMultiValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(storageConverterMV("USERS"))
        .setExtendedValueFunction(users -> users.stream().map(CoreIdentities::user).collect(Collectors.toList()))
        .withSetup((b) -> setupMultiValuedBuilder(b, "USERS"))
        .build(),

      builder(StructureFieldTypeInfo.SINGLE_GROUP)
        .setSingleValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(storageConverterSV("GROUPS"))
        .setViewFunction((value, field) -> value == null ? "" : TextUtils.htmlEncode(value.getName()))
        .setExtendedValueFunction(CoreIdentities::group)
        .withSetup((b) -> setupSingleValuedBuilder(b, "GROUPS"))
        .build(),

      builder(StructureFieldTypeInfo.MULTI_GROUP)
        .setMultiValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(storageConverterMV("GROUPS"))
        .setExtendedValueFunction(groups -> groups.stream().map(CoreIdentities::group).collect(Collectors.toList()))
        .withSetup((b) -> setupMultiValuedBuilder(b, "GROUPS"))
        .build(),

      builder(StructureFieldTypeInfo.SINGLE_OPTION)
        .setSingleValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(storageConverterSV("FIELD_OPTIONS"))
        .setExtendedValueFunction(CoreIdentities::option)
        .withSetup((b) -> setupSingleValuedBuilder(b, "FIELD_OPTIONS"))
        .build(),

      builder(StructureFieldTypeInfo.MULTI_OPTION)
        .setMultiValuedCustomFieldType(cftKeys::get)
        .setStorageConverter(storageConverterMV("FIELD_OPTIONS"))
        .setExtendedValueFunction(options -> options.stream().map(CoreIdentities::option).collect(Collectors.toList()))
        .withSetup((b) -> setupMultiValuedBuilder(b, "FIELD_OPTIONS"))
        .build()
    );

    // Nulls from buildOptionally must be filtered before getInfo is called. toMap throws
    // IllegalStateException if two built types report the same info.
    Map<StructureFieldTypeInfo<?>, StructureFieldType<?>> typesByInfo =
      types.stream().filter(Objects::nonNull).collect(Collectors.toMap(StructureFieldType::getInfo, Function.identity()));
    // The reverse index keeps only keys whose info was actually built, so a dropped type leaves
    // its key unmapped instead of handing a null value to toMap, which would throw.
    Map<String, StructureFieldType<?>> typesByKey = cftKeys.entrySet().stream().filter(e -> typesByInfo.containsKey(e.getKey()))
      .collect(Collectors.toMap(Map.Entry::getValue, e -> typesByInfo.get(e.getKey())));
    // The list is copied from the map values, so it holds each built type once, in map order.
    return new FieldTypes(new ArrayList<>(typesByInfo.values()), typesByInfo, typesByKey);
  }

  /**
   * The templates expect Label objects, so each string is wrapped in a Label with null ids. A null
   * list becomes an empty set, and the result has no guaranteed order.
   */
  private Set<Label> labels(List<String> strings) {
    if (strings == null)
      return Collections.emptySet();
    return strings.stream().map(s -> new Label(null, null, s)).collect(Collectors.toSet());
  }

  /**
   * Shared wiring for single-valued, option-backed types. The key names the option source kind
   * used both for the unconstrained source, which handles parsing and external conversion, and for
   * the field's configured spec. Editing and validation use the configured source for the current
   * user. Backup mapping and resolution use the configured source with no user and the backup
   * flags set.
   */
  private <T> void setupSingleValuedBuilder(StructureFieldTypeBuilder<T> builder, String optionSourceKey) {
    builder.setOptionSourceKey(optionSourceKey);
    builder.setEditFunction((value, field, config) -> myOptionSourceTools.buildSingleSelectEditHTML(value, field,
      getOptionSourceSV(field, config)));
    // The source is fetched once, while the registry loads, and captured by the parse correction.
    // A null source makes requireNonNull fail during loading rather than on first use.
    final TypedOptionSource<T> unconstrainedOptionSource = unconstrainedOptionSource(optionSourceKey);
    builder.setExternalConverter(itemConverter(unconstrainedOptionSource));
    // A retry happens only when the raw input was a string and normal conversion gave null. The
    // input is then tried as an id and then as a name. For example, an input that matches no id
    // but equals an option's name still resolves to that option.
    builder.setPostParseCorrection((input, value) -> {
      if (input instanceof String && value == null) {
        return parseSomehow((String) input, unconstrainedOptionSource);
      } else {
        return value;
      }
    });
    // Checks the parsed value against the field's configured source, which may be narrower than
    // the unconstrained one. On a failure the error carries the field name and the value's view
    // text.
    builder.addConfigValidation((value, field, config) -> {
      TypedOptionSource<T> optionSource = getOptionSourceSV(field, config);
      if (optionSource.isValidOption(value)) {
        return Response.value(value);
      } else {
        return Response.error("s.ext.type.memo.error.misconfigured-field",
          field.getName(), field.getType().getViewText(value));
      }
    });
    // Produces a one-entry map from the serialized value to the option's name in the backup
    // source, so a later restore can match by name when ids differ.
    builder.setSerializedToResolutionValueMapper((value, field, config) ->
      Collections.singletonMap(field.getType().serializeValue(value),
        getBackupOptionSourceSV(field, config).getName(value)));
    // Reverses the backup mapping: the saved name for the serialized value is looked up and then
    // resolved by name in the backup source. If nothing resolves, the error shows the saved name,
    // or the serialized value itself when the mapping had no entry.
    builder.setValueResolver((valueMapping, serializedValue, field, config) -> {
      Object externalValue = valueMapping.get(serializedValue);
      String name = externalValue == null ? null : String.valueOf(externalValue);
      T resolved = name == null ? null : getBackupOptionSourceSV(field, config).getByName(name);
      return Optional.ofNullable(resolved)
        .map(Response::value).orElseGet(() -> Response.error(
          new I18nText("s.ext.type.memo.error.misconfigured-field",
            field.getName(), Objects.toString(externalValue, serializedValue)
          )));
    });
    builder.setMultiValued(false);
  }

  /**
   * Multi-valued counterpart of setupSingleValuedBuilder: the same sources are used, but parsing,
   * validation and resolution work element by element over a List<T>.
   */
  private <T> void setupMultiValuedBuilder(StructureFieldTypeBuilder<List<T>> builder, String optionSourceKey) {
    builder.setOptionSourceKey(optionSourceKey);
    builder.setEditFunction((value, field, config) -> myOptionSourceTools.buildMultiSelectEditHTML(value, field,
      getOptionSourceMV(field, config)));
    final TypedOptionSource<T> unconstrainedOptionSource = unconstrainedOptionSource(optionSourceKey);
    builder.setExternalConverter(listConverter(unconstrainedOptionSource));
    // Parsed values are first normalised: nulls are removed and duplicates dropped, and an empty
    // result becomes null.
    builder.setPostParseCorrection((input, value) -> {
      Stream<T> valueStream = value == null ? Stream.empty() : value.stream();
      // When string input produced no element or only null elements, the string is split on
      // commas, each piece is trimmed and resolved by id, then by name. For example, "10, Blue"
      // tries getById("10") and then getByName("Blue") for the second piece.
      if (input instanceof String && (value == null || value.stream().allMatch(Objects::isNull))) {
        valueStream = Pattern.compile(",").splitAsStream((String) input).map(s -> parseSomehow(s.trim(), unconstrainedOptionSource));
      }
      // Duplicates are detected by the option's id from the unconstrained source, not by equals,
      // and the first occurrence wins. For example, ids [10, null, 10] reduce to a single element
      // with id 10.
      Set<Object> ids = new HashSet<>();
      value = valueStream.filter(o -> o != null && ids.add(unconstrainedOptionSource.getId(o))).collect(Collectors.toList());
      return value.isEmpty() ? null : value;
    });
    // Splits the values into those the configured source accepts and those it rejects. If all
    // pass, the values are returned, with an empty list turned into null. Otherwise the response
    // carries only the passing elements (or null if none) together with an error listing the
    // rejected ones by view text.
    builder.<List<T>>addConfigValidation((values, field, config) -> {
      TypedOptionSource<T> optionSource = getOptionSourceMV(field, config);
      List<T> passed = new ArrayList<>(values.size());
      List<T> failed = new ArrayList<>(values.size());
      for (T element : values) {
        if (optionSource.isValidOption(element)) {
          passed.add(element);
        } else {
          failed.add(element);
        }
      }
      if (failed.isEmpty()) {
        return Response.value(values.isEmpty() ? null : values);
      }
      I18nText error = new I18nText("s.ext.type.memo.error.misconfigured-field",
        field.getName(), field.getType().getViewText(failed));
      return new Response.ErrorWithValueResponse<>(passed.isEmpty() ? null : passed, error);
    });
    // Each element is serialized on its own as a one-element list, and that list's single string
    // becomes the key, so the keys match the entries of the serialized whole list that the
    // resolver reads. Each key maps to the element's name in the backup source.
    builder.setSerializedToResolutionValueMapper((value, field, config) -> {
      TypedOptionSource<T> optionSource = getBackupOptionSourceMV(field, config);
      return value.stream().collect(Collectors.toMap((i) ->
          getListFromSerialized(field.getType().serializeValue(Collections.singletonList(i))).get(0), optionSource::getName));
    });
    // Entries of the serialized list with no saved name are skipped without an error. Saved names
    // that the backup source cannot resolve are gathered as absent and reported together, while
    // the resolved ones are still returned.
    builder.setValueResolver((valueMapping, serializedValue, field, config) -> {
      TypedOptionSource<T> optionSource = getBackupOptionSourceMV(field, config);
      List<String> absent = new ArrayList<>();
      List<T> present = new ArrayList<>();
      getListFromSerialized(String.valueOf(serializedValue))
        .stream().map(valueMapping::get).filter(Objects::nonNull).map(String::valueOf).forEach(name -> {
        T value = optionSource.getByName(name);
        if (value == null) {
          absent.add(name);
        } else {
          present.add(value);
        }
      });
      return absent.isEmpty() ? Response.value(present) : new Response.ErrorWithValueResponse<>(present.isEmpty() ? null : present,
        new I18nText("s.ext.type.memo.error.misconfigured-field", field.getName(), absent));
    });
    builder.setMultiValued(true);
  }

  /**
   * The serialized value is JSON text holding a list; it is read back as the list of strings its
   * elements became.
   */
  private List<String> getListFromSerialized(String serialized) {
    //noinspection unchecked
    return StructureUtil.getStringList(StructureUtil.fromJson(serialized, List.class));
  }

  /**
   * Used for live editing and validation, so the source is scoped to the user from StructureAuth
   * and is not the backup variant.
   */
  private <T> TypedOptionSource<T> getOptionSourceSV(StructureField<T> field, StructureFieldConfig config) {
    return getOptionSourceSV(field, config, StructureAuth.getUser(), false);
  }

  /**
   * Used for backup mapping and restore: no user is passed, and forBackup is true for both flags.
   */
  private <T> TypedOptionSource<T> getBackupOptionSourceSV(StructureField<T> field, StructureFieldConfig config) {
    return getOptionSourceSV(field, config, null, true);
  }

  /**
   * Returns null when the config has no option source spec for the field. The cast is unchecked
   * and depends on the spec's source yielding values of T.
   */
  private <T> TypedOptionSource<T> getOptionSourceSV(StructureField<T> field, StructureFieldConfig config,
    ApplicationUser user, boolean forBackup) {
    OptionSourceSpec spec = config.getOptionSourceSpec(field);
    if (spec == null)
      return null;
    return (TypedOptionSource<T>) myOptionSourceService.getOptionSource(spec, user, forBackup, forBackup);
  }

  private <T> TypedOptionSource<T> getOptionSourceMV(StructureField<List<T>> field, StructureFieldConfig config) {
    return getOptionSourceMV(field, config, StructureAuth.getUser(), false);
  }

  private <T> TypedOptionSource<T> getBackupOptionSourceMV(StructureField<List<T>> field, StructureFieldConfig config) {
    return getOptionSourceMV(field, config, null, true);
  }

  /**
   * Same lookup as the single-valued variant. The spec is read for the list-typed field, but the
   * source returned yields single elements of T.
   */
  private <T> TypedOptionSource<T> getOptionSourceMV(StructureField<List<T>> field, StructureFieldConfig config,
    ApplicationUser user, boolean forBackup)
  {
    OptionSourceSpec spec = config.getOptionSourceSpec(field);
    if (spec == null)
      return null;
    return (TypedOptionSource<T>) myOptionSourceService.getOptionSource(spec, user, forBackup, forBackup);
  }

  /**
   * Stored string ↔ id object via ConverterPair.OBJECT, then id ↔ item via the unconstrained
   * source.
   */
  private <T> ConverterPair<String, T, ?> storageConverterSV(String optionSourceKey) {
    return ConverterPair.OBJECT.map(itemConverter(unconstrainedOptionSource(optionSourceKey)));
  }

  /**
   * Stored JSON text ↔ list of ids ↔ list of items, each id resolved through the unconstrained
   * source.
   */
  private <T> ConverterPair<String, List<T>, ?> storageConverterMV(String optionSourceKey) {
    return ConverterPair.JSON.map(listConverter(unconstrainedOptionSource(optionSourceKey)));
  }

  // option source without field-specific constraints, used for conversion and parsing
  private <T> TypedOptionSource<T> unconstrainedOptionSource(String optionSourceKey) {
    // The spec has the key, a null second argument and no parameters. It is requested with no user
    // and flags true,false, which differs from the backup lookups that pass true,true.
    TypedOptionSource<T> unconstrainedOptionSource =
      (TypedOptionSource<T>) myOptionSourceService.getOptionSource(new OptionSourceSpec(optionSourceKey, null,
        Collections.emptyMap()), null, true, false);
    // Failing here, during registry loading, keeps a missing source kind from surfacing later as
    // null conversions.
    Objects.requireNonNull(unconstrainedOptionSource);
    return unconstrainedOptionSource;
  }

  /**
   * An item maps to its id with getId, and an id maps back with getById; whatever getById returns
   * for an unknown id is passed through unchanged.
   */
  private <T> ConverterPair<Object, T, ?> itemConverter(TypedOptionSource<T> optionSource) {
    return new ConverterPair.SimpleConverterPair<>(optionSource::getId, optionSource::getById);
  }

  /**
   * Each string in the list goes through OBJECT and then the item converter; list() lifts that
   * element conversion over the whole list.
   */
  private <T> ConverterPair<Object, List<T>, ?> listConverter(TypedOptionSource<T> optionSource) {
    return ConverterPair.STRING_LIST.map(ConverterPair.OBJECT.map(itemConverter(optionSource)).list());
  }

  /**
   * Id lookup wins over name lookup. A string that is one option's id and another option's name
   * therefore resolves to the option whose id matches.
   */
  private <T> T parseSomehow(String s, TypedOptionSource<T> optionSource) {
    T value = optionSource.getById(s);
    if (value != null)
      return value;
    value = optionSource.getByName(s);
    if (value != null)
      return value;
    return null;
  }

  /**
   * A chained switch on one key. Each matching when stores its value, so the last matching when
   * wins.
   */
  private static class InlineSwitch<K, V> {
    private final K myKey;
    private V myValue;

    private InlineSwitch(K key) {
      myKey = key;
    }

    /**
     * Compares with Objects.equals, so a null key can be matched too.
     */
    public InlineSwitch<K, V> when(K key, V value) {
      if (Objects.equals(key, myKey))
        myValue = value;
      return this;
    }

    /**
     * A null stored value counts as no match, so a when whose value is null also falls through to
     * elseValue.
     */
    public V orElse(V elseValue) {
      return myValue == null ? elseValue : myValue;
    }
  }

  /**
   * Three views produced together by loadFieldTypes; they stay consistent because nothing in this
   * class changes them after construction.
   */
  private static class FieldTypes {
    private final List<StructureFieldType<?>> myTypes;
    private final Map<StructureFieldTypeInfo<?>, StructureFieldType<?>> myTypesByInfo;
    private final Map<String, StructureFieldType<?>> myTypesByKey;

    private FieldTypes(List<StructureFieldType<?>> types, Map<StructureFieldTypeInfo<?>, StructureFieldType<?>> typesByInfo,
      Map<String, StructureFieldType<?>> typesByKey)
    {
      myTypes = types;
      myTypesByInfo = typesByInfo;
      myTypesByKey = typesByKey;
    }

    /**
     * Returns the list instance itself, not a copy, so every caller shares it.
     */
    public List<StructureFieldType<?>> getTypes() {
      return myTypes;
    }

    /**
     * The unchecked cast holds because every key in myTypesByInfo is the info reported by its own
     * type.
     */
    public <T> StructureFieldType<T> get(StructureFieldTypeInfo<T> info) {
      //noinspection unchecked
      return (StructureFieldType<T>) myTypesByInfo.get(info);
    }

    /**
     * Null for any key not present in the reverse index.
     */
    public StructureFieldType<?> getByCustomFieldType(String customFieldTypeKey) {
      return myTypesByKey.get(customFieldTypeKey);
    }
  }
}
