/*
 * Supplies the structure fields known to the plugin. These are a fixed set of system fields, built
 * lazily, plus every custom field whose custom field type maps to a structure field type. Both
 * groups are merged into one Fields snapshot and cached under a single key. The snapshot is
 * rebuilt after a write-based expiry or after clearCaches, and it is reached through
 * getStructureField and getStructureFields. The getters for named system fields read the hardcoded
 * set directly, not the cache. Those getters return null when no field type is registered for that
 * field.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldProperties;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldType;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeManager;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.HackyRendererType;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructureFieldManagerImpl implements StructureFieldManager, KnownStructureFields, CachingComponent {
  /**
   * The only key ever used, so the cache holds at most one entry: the whole Fields snapshot.
   */
  private static final String CACHE_KEY = "";
  /**
   * Creation of HardcodedFields is deferred into the lambda, so the system field lookups do not
   * run in this constructor. The cache loader and the named getters both read from this supplier.
   */
  private final Supplier<HardcodedFields> myHardcodedFieldsSupplier;
  private final Cache<String, Fields> myFieldsCache;
  private final StructureFieldTypeManager myStructureFieldTypeManager;
  private final FieldManager myFieldManager;
  private final CustomFieldManager myCustomFieldManager;
  private final TranslationManager myTranslationManager;
  private final FieldLayoutManager myFieldLayoutManager;

  public StructureFieldManagerImpl(SyncToolsFactory syncToolsFactory,
    StructureFieldTypeManager structureFieldTypeManager,
    FieldManager fieldManager,
    CustomFieldManager customFieldManager,
    TranslationManager translationManager,
    FieldLayoutManager fieldLayoutManager)
  {
    myStructureFieldTypeManager = structureFieldTypeManager;
    myFieldManager = fieldManager;
    myCustomFieldManager = customFieldManager;
    myTranslationManager = translationManager;
    myFieldLayoutManager = fieldLayoutManager;
    myHardcodedFieldsSupplier = StrongLazyReference.create(() -> new HardcodedFields());
    // Entries expire this many seconds after they are written. The default is 60, and a dark
    // feature can override it. The loader ignores its key and builds fresh custom fields on each
    // load, while reusing the system fields from the supplier.
    myFieldsCache = syncToolsFactory.getLocalCache("StructureFieldManager.fields",
      LocalCacheSettings.localCacheSettings().expireAfterWrite(DarkFeatures.getLong("StructureFieldManager.refreshTimeout", 60L), TimeUnit.SECONDS),
      key -> new Fields(
        myHardcodedFieldsSupplier.get().myFields,
        loadCustomFields()));
  }

  @Nullable
  @Override
  public StructureField<?> getStructureField(@NotNull String id) {
    try {
      // Returns null for an unknown id. A loader failure arrives as Cache.LoadException and is
      // rethrown unchecked.
      return myFieldsCache.get(CACHE_KEY).myFieldsById.get(id);
    } catch (Cache.LoadException e) {
      throw new StructureRuntimeException(e);
    }
  }

  @NotNull
  @Override
  public List<StructureField<?>> getStructureFields() {
    try {
      // System fields come first, then custom fields in the order the custom field manager
      // returned them.
      return myFieldsCache.get(CACHE_KEY).myFields;
    } catch (Cache.LoadException e) {
      throw new StructureRuntimeException(e);
    }
  }

  @Override
  public StructureField<String> getSummaryField() {
    // Bypasses the cache. The result is null if systemField found no structure field type for this
    // field.
    return myHardcodedFieldsSupplier.get().mySummaryField;
  }

  @Override
  public StructureField<String> getDescriptionField() {
    return myHardcodedFieldsSupplier.get().myDescriptionField;
  }

  @Override
  public StructureField<ApplicationUser> getAssigneeField() {
    return myHardcodedFieldsSupplier.get().myAssigneeField;
  }

  @Override
  public StructureField<Long> getRemainingEstimateField() {
    return myHardcodedFieldsSupplier.get().myRemainingEstimateField;
  }

  @Override
  public StructureField<Long> getOriginalEstimateField() {
    return myHardcodedFieldsSupplier.get().myOriginalEstimateField;
  }

  @Override
  public StructureField<Long> getTimeSpentField() {
    return myHardcodedFieldsSupplier.get().myTimeSpentField;
  }

  @Override
  public StructureField<LocalDate> getDueDateField() {
    return myHardcodedFieldsSupplier.get().myDueDateField;
  }

  @Override
  public StructureField<String> getEnvironmentField() {
    return myHardcodedFieldsSupplier.get().myEnvironmentField;
  }

  @Override
  public StructureField<ApplicationUser> getReporterField() {
    return myHardcodedFieldsSupplier.get().myReporterField;
  }

  @Override
  public StructureField<Priority> getPriorityField() {
    return myHardcodedFieldsSupplier.get().myPriorityField;
  }

  @Override
  public StructureField<IssueType> getIssueTypeField() {
    return myHardcodedFieldsSupplier.get().myIssueTypeField;
  }

  @Override
  public StructureField<Project> getProjectField() {
    return myHardcodedFieldsSupplier.get().myProjectField;
  }

  @Override
  public StructureField<List<String>> getLabelsField() {
    return myHardcodedFieldsSupplier.get().myLabelsField;
  }

  @Override
  public StructureField<List<Version>> getAffectedVersionsField() {
    return myHardcodedFieldsSupplier.get().myAffectedVersionsField;
  }

  @Override
  public StructureField<List<Version>> getFixVersionsField() {
    return myHardcodedFieldsSupplier.get().myFixVersionsField;
  }

  @Override
  public StructureField<List<ProjectComponent>> getComponentsField() {
    return myHardcodedFieldsSupplier.get().myComponentsField;
  }

  @Override
  public void clearCaches() {
    // Drops only the cached snapshot, so the next lookup reloads the custom fields. The system
    // fields stay as they are, because the supplier is not touched.
    myFieldsCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser applicationUser) {
    // Nothing user-specific to clear
  }

  private List<StructureField<?>> loadCustomFields() {
    // Custom fields whose type has no structure field type come back as null from customField and
    // are filtered out here.
    return myCustomFieldManager.getCustomFieldObjects().stream().map(this::customField).filter(Objects::nonNull).collect(Collectors.toList());
  }

  private <T> StructureField<T> systemField(String id, StructureFieldTypeInfo<T> info) {
    // Defaults to NoProperties when no renderer is given.
    return systemField(id, info, NoProperties.INSTANCE);
  }

  private <T> StructureField<T> systemField(String id, StructureFieldTypeInfo<T> info, StructureFieldProperties properties) {
    // A null return here propagates to the caller. HardcodedFields leaves such fields out of its
    // list, but the matching member stays null.
    StructureFieldType<T> type = myStructureFieldTypeManager.getFieldType(info);
    if (type == null) return null;
    Field field = myFieldManager.getField(id);
    // Precondition: the id must name a field the FieldManager knows. The assertion checks this
    // only when assertions are enabled; otherwise a null field fails at getNameKey.
    assert field != null;
    String nameKey = field.getNameKey();
    // The id doubles as the name. The display name is looked up from the field's name key for each
    // requested locale.
    return new StructureFieldImpl<>(id, id, type, properties, locale -> StructureUtil.getText(locale, null, nameKey), false);
  }

  private StructureField<?> customField(CustomField customField) {
    String cftKey = customField.getCustomFieldType().getKey();
    // The mapping is keyed by the custom field type's key, so every custom field of one type gets
    // the same structure field type.
    StructureFieldType<?> type = myStructureFieldTypeManager.getFieldTypeByCustomFieldType(cftKey);
    if (type == null) return null;
    // The renderer type comes from the layout returned by getFieldLayout() with no arguments. A
    // field without a layout item gets no renderer type.
    FieldLayoutItem fieldLayoutItem = myFieldLayoutManager.getFieldLayout().getFieldLayoutItem(customField);
    StructureFieldPropertiesImpl properties = new StructureFieldPropertiesImpl();
    if (fieldLayoutItem != null)
      properties.rendererType = fieldLayoutItem.getRendererType();
    // Properties are kept only when a renderer type was found; otherwise the shared NoProperties
    // is used. A missing translation falls back to the untranslated name.
    return new StructureFieldImpl<>(customField.getId(),
      customField.getUntranslatedName(),
      type,
      properties.rendererType != null ? properties : NoProperties.INSTANCE,
      locale -> {
        String translation = myTranslationManager.getCustomFieldNameTranslation(customField, locale);
        return translation == null ? customField.getUntranslatedName() : translation;
      },
      true);
  }

  /**
   * A snapshot pairing the ordered field list with an id index over the same fields.
   */
  private static class Fields {
    protected final List<StructureField<?>> myFields;
    protected final Map<String, StructureField<?>> myFieldsById;

    private Fields(List<StructureField<?>> systemFields, List<StructureField<?>> customFields) {
      myFields = Stream.of(systemFields, customFields).flatMap(Collection::stream).collect(Collectors.toList());
      // Ids must be unique across system and custom fields, because Collectors.toMap throws
      // IllegalStateException on a duplicate key, which fails the cache load.
      myFieldsById = myFields.stream().collect(Collectors.toMap(StructureField::getId, Function.identity()));
    }
  }

  /**
   * An inner class rather than a static one, because it calls the manager's systemField and reads
   * its field type manager.
   */
  private class HardcodedFields {
    private final StructureField<String> mySummaryField;
    private final StructureField<String> myDescriptionField;
    private final StructureField<ApplicationUser> myAssigneeField;
    private final StructureField<LocalDate> myDueDateField;
    private final StructureField<Long> myOriginalEstimateField;
    private final StructureField<Long> myRemainingEstimateField;
    private final StructureField<Long> myTimeSpentField;
    private final StructureField<String> myEnvironmentField;
    private final StructureField<ApplicationUser> myReporterField;
    private final StructureField<Priority> myPriorityField;
    private final StructureField<IssueType> myIssueTypeField;
    private final StructureField<Project> myProjectField;
    private final StructureField<List<String>> myLabelsField;
    private final StructureField<List<Version>> myAffectedVersionsField;
    private final StructureField<List<Version>> myFixVersionsField;
    private final StructureField<List<ProjectComponent>> myComponentsField;
    protected final List<StructureField<?>> myFields;

    public HardcodedFields() {
      // Each member is assigned while the stream arguments are evaluated, so every field is built
      // once and shared between its named member and the list. Nulls are filtered out of the list
      // only. For example, if no DURATION type is registered, the three estimate and time-spent
      // members are null and myFields holds 13 of the 16 fields.
      myFields = Stream.<StructureField<?>>of(
        mySummaryField = systemField("summary", StructureFieldTypeInfo.SINGLE_LINE_TEXT, rendering("jira-text-renderer")),
        myDescriptionField = systemField("description", StructureFieldTypeInfo.MULTI_LINE_TEXT, rendering("atlassian-wiki-renderer")),
        myAssigneeField = systemField("assignee", StructureFieldTypeInfo.SINGLE_USER),
        myDueDateField = systemField("duedate", StructureFieldTypeInfo.DATE),
        myOriginalEstimateField = systemField("timeoriginalestimate", StructureFieldTypeInfo.DURATION),
        myRemainingEstimateField = systemField("timeestimate", StructureFieldTypeInfo.DURATION),
        myTimeSpentField = systemField("timespent", StructureFieldTypeInfo.DURATION),
        myEnvironmentField = systemField("environment", StructureFieldTypeInfo.MULTI_LINE_TEXT, rendering("atlassian-wiki-renderer")),
        myReporterField = systemField("reporter", StructureFieldTypeInfo.SINGLE_USER),
        myPriorityField = systemField("priority", StructureFieldTypeInfo.PRIORITY),
        myIssueTypeField = systemField("issuetype", StructureFieldTypeInfo.ISSUE_TYPE),
        myProjectField = systemField("project", StructureFieldTypeInfo.PROJECT),
        myLabelsField = systemField("labels", StructureFieldTypeInfo.MULTI_LABEL),
        myAffectedVersionsField = systemField("versions", StructureFieldTypeInfo.MULTI_VERSION, rendering(HackyRendererType.FROTHER_CONTROL.getKey())),
        myFixVersionsField = systemField("fixVersions", StructureFieldTypeInfo.MULTI_VERSION, rendering(HackyRendererType.FROTHER_CONTROL.getKey())),
        myComponentsField = systemField("components", StructureFieldTypeInfo.MULTI_COMPONENT, rendering(HackyRendererType.FROTHER_CONTROL.getKey()))
      ).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Each call builds a new properties object with only the renderer type set.
     */
    private StructureFieldProperties rendering(String rendererType) {
      StructureFieldPropertiesImpl props = new StructureFieldPropertiesImpl();
      props.rendererType = rendererType;
      return props;
    }
  }
}
