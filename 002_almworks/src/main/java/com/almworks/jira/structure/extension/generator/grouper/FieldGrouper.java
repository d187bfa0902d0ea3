/*
 * Groups the rows of a generated structure by the value of an issue field. A system field id is
 * looked up in a fixed map, and any other id is resolved as a custom field whose type is matched
 * against an ordered list of factories. The chosen factory yields a fresh function object that
 * reads the value from an issue via getValue, turns it into group identities via getGroups and
 * orders the groups via sortRegularGroups. Each function also gets an index reader and a per-field
 * identity, such as NO_LABELS, for the no-value case. The same tables drive the presets, form
 * validation and the supported-field list, and moving issues is delegated to effect-based movers
 * or a request-type mover.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.GeneratorPreset;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.ScriptRunnerUtil;
import com.almworks.jira.structure.extension.query.CustomFieldContextQueryBuilder;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.integration.insight.InsightIntegrationSupplier;
import com.almworks.jira.structure.integration.insight.InsightUtils;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskIntegration;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskIntegrationSupplier;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.almworks.structure.commons.lucene.reader.BasicReaders;
import com.almworks.structure.commons.lucene.reader.CachedLaSingleValueReader;
import com.almworks.structure.commons.lucene.reader.IssueIndexReader;
import com.almworks.structure.commons.lucene.reader.LaLongListIndexReader;
import com.almworks.structure.commons.lucene.reader.LaSingleValueReader;
import com.almworks.structure.commons.lucene.reader.LuceneFunc;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.comparator.VersionComparator;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.Query;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections.ComparatorUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A generator handler, capable of grouping issues by various issue fields
 */
public class FieldGrouper extends AbstractGenerator.Grouper {
  /**
   * Folder identities used as the "empty" group of each function. Each is built by
   * fieldGroupFolder from a fixed key prefix plus the given id. They are shared by all function
   * instances and by the request-type mover.
   */
  public static final ItemIdentity NOT_AN_ISSUE = fieldGroupFolder("not-an-issue");
  public static final ItemIdentity NO_PROJECT = fieldGroupFolder("no-project");
  public static final ItemIdentity NO_LABELS = fieldGroupFolder("no-labels");
  public static final ItemIdentity NO_REPORTER = fieldGroupFolder("no-reporter");
  public static final ItemIdentity NO_CREATOR = fieldGroupFolder("no-creator");
  public static final ItemIdentity NO_USER = fieldGroupFolder("no-user");
  public static final ItemIdentity UNASSIGNED = fieldGroupFolder("unassigned");
  public static final ItemIdentity NO_STATUS = fieldGroupFolder("no-status");
  public static final ItemIdentity UNRESOLVED = fieldGroupFolder("unresolved");
  public static final ItemIdentity NO_ISSUE_TYPE = fieldGroupFolder("no-issue-type");
  public static final ItemIdentity NO_VERSION = fieldGroupFolder("no-version");
  public static final ItemIdentity NO_FIX_VERSION = fieldGroupFolder("no-fix-version");
  public static final ItemIdentity NO_COMPONENTS = fieldGroupFolder("no-components");
  public static final ItemIdentity NO_PRIORITY = fieldGroupFolder("no-priority");
  public static final ItemIdentity NO_OPTION = fieldGroupFolder("no-option");
  public static final ItemIdentity NO_GROUP = fieldGroupFolder("no-group");
  public static final ItemIdentity NO_ISSUE = fieldGroupFolder("no-issue");
  public static final ItemIdentity NO_REQUEST_TYPE = fieldGroupFolder("no-customer-request-type");
  public static final ItemIdentity NO_INSIGHT_OBJECT = fieldGroupFolder("no-insight-object");

  /**
   * Case-insensitive name ordering that puts null names after every non-null name. The project and
   * project-constant comparators below build on it.
   */
  private static final Comparator<String> NAME_ORDER = ComparatorUtils.nullHighComparator(String.CASE_INSENSITIVE_ORDER);
  private static final Comparator<Project> PROJECT_BY_NAME = JiraFunc.PROJECT_NAME.comparator(NAME_ORDER);
  private static final Comparator<Version> VERSION_COMPARATOR = VersionComparator.COMPARATOR;
  private static final Comparator<ProjectConstant> PROJECTCONSTANT_BY_NAME = JiraFunc.PROJECTCONSTANT_NAME.comparator(NAME_ORDER);
  /**
   * Orders options by the key that JiraFunc.OPTION_SEQUENCE extracts, with null options placed
   * last. CascadingOptionComparator relies on this for both parents and children.
   */
  private static final Comparator<Option> OPTION_COMPARATOR = ComparatorUtils.nullHighComparator(La.comparator(JiraFunc.OPTION_SEQUENCE));
  /**
   * One stateless instance is shared by every cascading-select function.
   */
  private static final Comparator<Option> CASCADING_OPTION_COMPARATOR = new CascadingOptionComparator();
  private final StructurePluginHelper myHelper;
  private final ItemResolver myItemResolver;
  private final IssueService myIssueService;
  private final ConstantsManager myConstantsManager;
  private final FieldManager myFieldManager;
  private final ProjectManager myProjectManager;
  private final ProjectComponentManager myProjectComponentManager;
  private final CustomFieldManager myCustomFieldManager;
  private final StructureLuceneHelper myLuceneHelper;
  private final ServiceDeskIntegration myServiceDeskIntegration;
  private final StructureFieldManager myStructureFieldManager;
  private final EffectBasedIssueMovers myEffectBasedIssueMovers;
  private final GenericItemFieldAccessorManager myGenericItemFieldAccessorManager;
  private final InsightIntegrationSupplier myInsightIntegrationSupplier;

  /**
   * System field id to function constructor. Each call to get builds a new function, so no state
   * is shared between generations. The key set also decides which system fields
   * buildParametersFromForm accepts without further checks and which getSupportedSystemFields
   * offers.
   */
  private final Map<String, Supplier<AbstractIssueFunction>> myGroupings =
    ImmutableMap.<String, Supplier<AbstractIssueFunction>>builder()
    .put("project", ProjectFunction::new)
    .put("labels", LabelsFunction::new)
    .put("reporter", ReporterUserFunction::new)
    .put("creator", CreatorUserFunction::new)
    .put("assignee", AssigneeUserFunction::new)
    .put("status", StatusFunction::new)
    .put("resolution", ResolutionFunction::new)
    .put("issuetype", IssueTypeFunction::new)
    .put("versions", AffectsVersionsFunction::new)
    .put("fixVersions", FixVersionsFunction::new)
    .put("priority", PriorityFunction::new)
    .put("components", ProjectComponentFunction::new)
    .build();

  /**
   * Ordered factories for custom field types. getSupplier and isCFSupported walk this list from
   * the top, and the first match wins. Reordering the entries can therefore change which function
   * a custom field gets if its type matches more than one factory.
   */
  private final List<GrouperFunctionSupplierFactory> myCustomTypeGroupings =
    ImmutableList.<GrouperFunctionSupplierFactory>builder()
    .add(new GrouperFunctionSupplierFactoryImpl<ProjectCFType>(ProjectCFType.class) {
      @Override
      public AbstractIssueFunction checkedGet(CustomField customField, ProjectCFType customFieldType, String indexFieldName) {
        // Project-picker fields group by project id. The reader's default of 0 matches the 0 that
        // getValue falls back to for an issue without a project.
        return new AbstractProjectFunction(CustomFieldAccessors.projectIdAccessor(customField, customFieldType), new BasicReaders.PositiveLongValueReader(indexFieldName, 0L));
      }
    })
    .add(new GrouperFunctionSupplierFactoryImpl<UserCFType>(UserCFType.class) {
      @Override
      AbstractIssueFunction checkedGet(CustomField customField, UserCFType userCFType, String indexFieldName) {
        // The empty-string default matches SingleUserFunction.getValue, which maps a null user id
        // to "" so that getGroups yields null.
        return new SingleUserFunction(NO_USER, CustomFieldAccessors.userIdAccessor(customField, userCFType), new BasicReaders.StringValueReader(indexFieldName, ""));
      }
    })
    .add(new GrouperFunctionSupplierFactoryImpl<SelectCFType>(SelectCFType.class) {
      @Override
      AbstractIssueFunction checkedGet(CustomField customField, SelectCFType customFieldType, String indexFieldName) {
        // Option ids are positive, so the default 0 and a missing option both end up with no
        // group.
        return new SelectFunction(NO_OPTION, CustomFieldAccessors.optionAccessor(customField, customFieldType), new BasicReaders.PositiveLongValueReader(indexFieldName, 0L));
      }
    })
    .add(new GrouperFunctionSupplierFactoryImpl<VersionCFType>(VersionCFType.class) {
      @Override
      AbstractIssueFunction checkedGet(CustomField customField, VersionCFType customFieldType, String indexFieldName) {
        // Version pickers may hold several versions, so they use a list reader and the
        // multi-valued VersionFunction.
        return new VersionFunction(NO_VERSION, CustomFieldAccessors.versionsAccessor(customField, customFieldType), new LaLongListIndexReader(indexFieldName, LuceneFunc.PARSE_LONG_POSITIVE));
      }
    })
    .add(new GrouperFunctionSupplierFactoryImpl<MultiUserCFType>(MultiUserCFType.class) {
      @Override
      AbstractIssueFunction checkedGet(CustomField customField, MultiUserCFType customFieldType, String indexFieldName) {
        return new MultiUserFunction(NO_USER, CustomFieldAccessors.userIdsAccessor(customField, customFieldType), new BasicReaders.MultiStringValueReader(indexFieldName, Collections.emptyList()));
      }
    })
    .add(new GrouperFunctionSupplierFactoryImpl<MultiGroupCFType>(MultiGroupCFType.class) {
      @Override
      AbstractIssueFunction checkedGet(CustomField customField, MultiGroupCFType customFieldType, String indexFieldName) {
        return new MultiGroupFunction(NO_GROUP, CustomFieldAccessors.groupsAccessor(customField, customFieldType), new BasicReaders.MultiStringValueReader(indexFieldName, Collections.emptyList()));
      }
    })
    .add(new GrouperFunctionSupplierFactoryImpl<MultiSelectCFType>(MultiSelectCFType.class) {
      @Override
      AbstractIssueFunction checkedGet(CustomField customField, MultiSelectCFType customFieldType, String indexFieldName) {
        return new MultiSelectFunction(NO_OPTION, CustomFieldAccessors.optionsAccessor(customField, customFieldType), new LaLongListIndexReader(indexFieldName, LuceneFunc.PARSE_LONG_POSITIVE));
      }
    })
    .add(new GrouperFunctionSupplierFactoryImpl<LabelsCFType>(LabelsCFType.class) {
      @Override
      AbstractIssueFunction checkedGet(CustomField customField, LabelsCFType customFieldType, String indexFieldName) {
        // Label custom fields reuse the system labels grouping, differing only in the extractor
        // and the index field name.
        return new AbstractLabelsFunction(CustomFieldAccessors.labelsAccessor(customField, customFieldType), new BasicReaders.MultiStringValueReader(indexFieldName, Collections.emptyList()));
      }
    })
    .add(new GrouperFunctionSupplierFactoryImpl<CascadingSelectCFType>(CascadingSelectCFType.class) {
      @Override
      AbstractIssueFunction checkedGet(CustomField customField, CascadingSelectCFType customFieldType, String indexFieldName) {
        // The cascading reader reads a derived index field, the custom field id plus "_combined",
        // parsed by PARSE_CASCADE_OPTID. Its result is cached by CachedLaSingleValueReader.
        return new CascadingSelectFunction(
          NO_OPTION,
          CustomFieldAccessors.cascadeOptionAccessor(customField, customFieldType),
          new CachedLaSingleValueReader(indexFieldName + "_combined", LuceneFunc.PARSE_CASCADE_OPTID, 0L));
      }
    })
    .add(new IssuePickerFunctionSupplierFactory())
    .add(new ServiceDeskRequestTypeFunctionSupplierFactory())
    .add(new InsightObjectFunctionSupplierFactory())
    .build();

  public FieldGrouper(StructurePluginHelper helper, IssueService issueService, ConstantsManager constantsManager,
    ItemResolver itemResolver, FieldManager fieldManager, ProjectManager projectManager,
    ProjectComponentManager projectComponentManager, CustomFieldManager customFieldManager,
    StructureLuceneHelper luceneHelper,
    ServiceDeskIntegrationSupplier sdIntegrationSupplier, StructureFieldManager structureFieldManager,
    EffectBasedIssueMovers effectBasedIssueMovers, GenericItemFieldAccessorManager genericItemFieldAccessorManager,
    InsightIntegrationSupplier insightIntegrationSupplier)
  {
    myHelper = helper;
    myItemResolver = itemResolver;
    myIssueService = issueService;
    myConstantsManager = constantsManager;
    myFieldManager = fieldManager;
    myProjectManager = projectManager;
    myProjectComponentManager = projectComponentManager;
    myCustomFieldManager = customFieldManager;
    myLuceneHelper = luceneHelper;
    myStructureFieldManager = structureFieldManager;
    // The service desk integration is resolved once here. Every later request-type check and
    // function uses this same instance.
    myServiceDeskIntegration = sdIntegrationSupplier.get();
    myEffectBasedIssueMovers = effectBasedIssueMovers;
    myGenericItemFieldAccessorManager = genericItemFieldAccessorManager;
    myInsightIntegrationSupplier = insightIntegrationSupplier;
  }

  /**
   * Builds one preset per supported field, in the sorted order of getSupportedFields. The label is
   * the localized name when the field's name key is defined, otherwise the raw field name. The
   * only parameter is fieldId.
   */
  @Nullable
  public List<GeneratorPreset> getPresets() {
    I18nHelper i18n = myHelper.getI18n();

    List<GeneratorPreset> presets = new ArrayList<>();
    for (Field field : getSupportedFields()) {
      presets.add(new GeneratorPreset(
        i18n.isKeyDefined(field.getNameKey()) ? i18n.getText(field.getNameKey()) : field.getName(),
        mapOf("fieldId", field.getId())));
    }
    return presets;
  }

  /**
   * Resolves fieldId to a function. System ids win over custom fields, and for a custom field the
   * query from its configured contexts is passed along as a filter. Returns null when neither path
   * finds a factory, for example for an unknown id or an unsupported custom field type. The
   * function must get its context before it is registered as an item change filter. Item-based
   * structure fields are wrapped so that generic items are handled as well.
   */
  public StructureGenerator.Grouper.GrouperFunction createGrouperFunction(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context) {
    String fieldId = StructureUtil.getSingleParameter(parameters, "fieldId");
    Supplier<AbstractIssueFunction> factory;
    Query filterQuery = null;
    factory = myGroupings.get(fieldId);
    if (factory == null) {
      CustomField customField = myCustomFieldManager.getCustomFieldObject(fieldId);
      if (customField != null) {
        factory = getSupplier(customField);
        // Only custom fields get a filter query; system groupings keep filterQuery null.
        filterQuery = CustomFieldContextQueryBuilder.build(customField);
      }
    }
    if (factory == null)
      return null;
    AbstractIssueFunction function = factory.get();
    function.setContext(context, myLuceneHelper, filterQuery);
    context.addItemChangeFilter(function);
    // fieldId may be null if the parameter is missing. In that case the map lookup returns null
    // and this guard skips the structure field lookup.
    StructureField<?> structureField = fieldId == null ? null : myStructureFieldManager.getStructureField(fieldId);
    if (structureField != null && structureField.getType().isItemBasedFieldType()) {
      return new GenericItemAwareGrouperFunction<>(function, structureField, myGenericItemFieldAccessorManager);
    }
    return function;
  }

  /**
   * Returns the first supplier whose factory accepts the field's type, or null when none does. The
   * supplier is lazy, so no function is built until get is called.
   */
  private Supplier<AbstractIssueFunction> getSupplier(CustomField customField) {
    for (GrouperFunctionSupplierFactory supplierFactory : myCustomTypeGroupings) {
      Supplier<AbstractIssueFunction> supplier = supplierFactory.get(customField);
      if (supplier != null)
        return supplier;
    }
    return null;
  }

  /**
   * Same walk as getSupplier but on the type alone, so support can be checked without building a
   * supplier.
   */
  private boolean isCFSupported(CustomField customField) {
    CustomFieldType<?, ?> cft = customField.getCustomFieldType();
    for (GrouperFunctionSupplierFactory supplierFactory : myCustomTypeGroupings) {
      if (supplierFactory.isCFTSupported(cft))
        return true;
    }
    return false;
  }

  @Nullable
  @Override
  public ActionHandler.GrouperActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    String fieldId = StructureUtil.getSingleParameter(parameters, "fieldId");
    ActionHandler.GrouperActionHandler mover = myEffectBasedIssueMovers.getFieldGrouperMover(fieldId);
    if (mover != null) {
      return mover;
    }
    CustomField customField = myCustomFieldManager.getCustomFieldObject(fieldId);
    if (customField == null) {
      return null;
    }
    if (myServiceDeskIntegration.isRequestTypeField(customField)) {
      return new ServiceRequestTypeCustomFieldMover();
    }

    return null;
  }

  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    form.put("fieldId", StructureUtil.getSingleParameter(parameters, "fieldId"));
  }

  @Nullable
  public String getSemanticLabel(@NotNull Map<String, Object> parameters) {
    return getFieldName(parameters);
  }

  @NotNull
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    I18nHelper i18n = myHelper.getI18n();

    String fieldId = StructureUtil.getSingleParameter(form, "fieldId");
    if (fieldId == null) {
      errors.addError("fieldId", i18n.getText("s.gen.grp.field.error.no-field-selected"));
      return Collections.emptyMap();
    }
    if (myGroupings.containsKey(fieldId)) {
      return mapOf("fieldId", fieldId);
    }

    Field field = myFieldManager.getField(fieldId);
    if (field == null) {
      errors.addError("fieldId", i18n.getText("s.gen.grp.field.error.no-field", fieldId));
      return Collections.emptyMap();
    }

    if (field instanceof CustomField && isCFSupported((CustomField) field)) {
      return mapOf("fieldId", fieldId);
    }

    String name = i18n.isKeyDefined(field.getNameKey()) ? i18n.getText(field.getNameKey()) : field.getName();
    errors.addError("fieldId", i18n.getText("s.gen.grp.field.error.not-supported", name));
    return Collections.emptyMap();
  }

  /**
   * System fields come first and custom fields second, and then the whole list is re-sorted with
   * Field's natural ordering. The final order therefore does not depend on the order in which the
   * fields were collected.
   */
  public Collection<Field> getSupportedFields() {
    List<Field> fields = new ArrayList<>();
    getSupportedSystemFields(fields);
    getSupportedCustomFields(fields);
    Collections.sort(fields);
    return fields;
  }

  /**
   * System ids that the FieldManager does not know are skipped silently.
   */
  private void getSupportedSystemFields(List<Field> fields) {
    for (String fieldId : myGroupings.keySet()) {
      Field field = myFieldManager.getField(fieldId);
      if (field != null) {
        fields.add(field);
      }
    }
  }

  /**
   * Checks every custom field in the instance against the type factories, so its cost grows with
   * the number of custom fields.
   */
  private void getSupportedCustomFields(List<Field> fields) {
    for (CustomField field : myCustomFieldManager.getCustomFieldObjects()) {
      if (isCFSupported(field)) {
        fields.add(field);
      }
    }
  }

  /**
   * The id is appended to a fixed key prefix. For example, "no-labels" gives the prefix followed
   * by "no-labels".
   */
  private static ItemIdentity fieldGroupFolder(String id) {
    return CoreIdentities.i18nFolder("s.grouper.field.+" + id);
  }

  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    String fieldName = getFieldName(parameters);
    summaryParameters.put("fieldName", fieldName);
  }

  /**
   * Returns null when the parameter is missing or names no known field. Both the semantic label
   * and the summary pass that null on as is.
   */
  @Nullable
  private String getFieldName(@NotNull Map<String, Object> parameters) {
    String fieldId = StructureUtil.getSingleParameter(parameters, "fieldId");
    Field field = fieldId == null ? null : myFieldManager.getField(fieldId);
    return field == null ? null : field.getName();
  }

  /**
   * Returns null rather than an empty set when there are no ids. For example, an issue with no
   * components yields an empty LongList and thus null, matching what the single-value functions
   * return for 0 or "".
   */
  @Nullable
  protected static Set<ItemIdentity> longIds(@NotNull String itemType, @NotNull LongList ids) {
    return ids.isEmpty() ? null : ItemIdentitySet.of(itemType, ids);
  }

  /**
   * Same rule as longIds for string ids: an empty collection gives null.
   */
  @Nullable
  protected static Set<ItemIdentity> stringIds(@NotNull String itemType, @NotNull Collection<String> ids) {
    return ids.isEmpty() ? null : ItemIdentitySet.of(itemType, ids);
  }

  /**
   * Base for factories keyed by a custom field type class. get checks support, casts the type once
   * and captures it with the field id, which serves as the index field name. Each call of the
   * returned supplier then builds a new function through checkedGet.
   */
  private abstract class GrouperFunctionSupplierFactoryImpl<X extends CustomFieldType> implements GrouperFunctionSupplierFactory {
    private final Class<X> myCFTClass;

    GrouperFunctionSupplierFactoryImpl(Class<X> clazz) {
      myCFTClass = clazz;
    }

    @Nullable
    @Override
    public final Supplier<AbstractIssueFunction> get(CustomField customField) {
      CustomFieldType<?, ?> customFieldType = customField.getCustomFieldType();
      if (!isCFTSupported(customFieldType))
        return null;
      X castCFType = myCFTClass.cast(customFieldType);
      String indexFieldName = customField.getId();
      return () -> checkedGet(customField, castCFType, indexFieldName);
    }

    @Override
    public boolean isCFTSupported(@NotNull CustomFieldType<?, ?> customFieldType) {
      // isAssignableFrom also accepts subclasses of the registered type, not only the exact class.
      return myCFTClass.isAssignableFrom(customFieldType.getClass());
    }

    abstract AbstractIssueFunction checkedGet(CustomField customField, X customFieldType, String indexFieldName);
  }

  interface GrouperFunctionSupplierFactory {
    @Nullable
    Supplier<AbstractIssueFunction> get(CustomField customField);
    boolean isCFTSupported(@NotNull CustomFieldType<?, ?> customFieldType);
  }

  /**
   * Supports a type only when the service desk plugin is accessible and the type's class is
   * exactly that of the request-type field's type. A null request-type field means no support. The
   * built function comes from the integration and does not use the given custom field.
   */
  class ServiceDeskRequestTypeFunctionSupplierFactory implements GrouperFunctionSupplierFactory {
    @Override
    public Supplier<AbstractIssueFunction> get(CustomField customField) {
      if (!isCFTSupported(customField.getCustomFieldType())) {
        return null;
      }
      return () -> myServiceDeskIntegration.getIssueFunction(NO_REQUEST_TYPE);
    }

    @Override
    public boolean isCFTSupported(@NotNull CustomFieldType<?, ?> cft) {
      Class<? extends CustomFieldType> cftClass = cft.getClass();
      return myServiceDeskIntegration.isPluginAccessible() &&
        Optional.ofNullable(myServiceDeskIntegration.getRequestTypeField())
        .map(CustomField::getCustomFieldType)
        .map(type -> type.getClass().equals(cftClass))
        .orElse(false);
    }
  }

  class IssuePickerFunctionSupplierFactory implements GrouperFunctionSupplierFactory {
    @Override
    public Supplier<AbstractIssueFunction> get(CustomField customField) {
      if (!isCFTSupported(customField.getCustomFieldType())) {
        return null;
      }
      return () -> new IssuePickerFunction(customField);
    }

    @Override
    public boolean isCFTSupported(@NotNull CustomFieldType<?, ?> cft) {
      return ScriptRunnerUtil.isSingleIssuePickerCustomField(cft);
    }
  }

  /**
   * Both support and the function come from the current Insight integration on each call, so
   * support follows whether Insight is enabled at that moment.
   */
  class InsightObjectFunctionSupplierFactory implements GrouperFunctionSupplierFactory {
    @Override
    public Supplier<AbstractIssueFunction> get(CustomField customField) {
      if (!isCFTSupported(customField.getCustomFieldType())) {
        return null;
      }
      return () -> myInsightIntegrationSupplier.get().getIssueFunction(customField, NO_INSIGHT_OBJECT);
    }

    @Override
    public boolean isCFTSupported(@NotNull CustomFieldType<?, ?> cft) {
      return myInsightIntegrationSupplier.get().isInsightEnabled() && InsightUtils.INSTANCE.isInsightObjectFieldType(cft);
    }
  }

  /**
   * Groups by the single issue chosen in an issue-picker field, read through the Script Runner
   * utility. A missing issue maps to 0 and then to no group.
   */
  private class IssuePickerFunction extends AbstractIssueSingleFunction<Long> {
    private final CustomField myCustomField;

    public IssuePickerFunction(@NotNull CustomField customField) {
      super(myItemResolver, NO_ISSUE, new BasicReaders.PositiveLongValueReader(customField.getId(), 0L));
      myCustomField = customField;
    }

    @NotNull
    @Override
    protected Long getValue(@NotNull Issue issue) {
      Issue issueValue = ScriptRunnerUtil.getValueFromIssue(issue, myCustomField);
      return issueValue == null ? 0 : issueValue.getId();
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull Long value) {
      return value == 0 ? null : Collections.singleton(CoreIdentities.issue(value));
    }

    @Override
    protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
      return groups.stream()
        .map(it -> myItemResolver.resolveItem(it, Issue.class))
        .filter(Objects::nonNull)
        .sorted(Comparator.comparing(Issue::getKey))
        .map(CoreIdentities::issue)
        .collect(Collectors.toList());
    }
  }

  /**
   * Base for fields that put an issue in several groups at once. Only the inapplicable group is
   * exclusive, so an issue can stay in several regular groups.
   */
  public static abstract class AbstractIssueMultiFunction<V> extends AbstractIssueFunction<V> {
    public AbstractIssueMultiFunction(@Nullable ItemResolver itemResolver, @NotNull ItemIdentity empty, @Nullable IssueIndexReader<V> reader) {
      super(itemResolver, empty, reader);
    }

    @Override
    public boolean isExclusiveGroup(@NotNull ItemIdentity group) {
      return myInapplicableGroup.contains(group);
    }
  }

  /**
   * Single-option grouping. The option extractor is composed with OPTION_ID, so getValue yields
   * the option id or 0 when the issue has no option. The comparator passed in decides group order.
   */
  private abstract class AbstractSelectFunction extends AbstractIssueSingleFunction<Long> {
    private final La<Issue, Long> myOptionExtractor;
    private final Comparator<Option> myOptionComparator;

    protected AbstractSelectFunction(@NotNull ItemIdentity empty, La<Issue, Option> optionExtractor, IssueIndexReader<Long> reader, Comparator<Option> optionComparator) {
      super(myItemResolver, empty, reader);
      myOptionExtractor = optionExtractor.supply(JiraFunc.OPTION_ID);
      myOptionComparator = optionComparator;
    }

    @NotNull
    @Override
    protected Long getValue(@NotNull Issue issue) {
      return StructureUtil.nnv(myOptionExtractor.la(issue), 0L);
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull Long value) {
      // Only positive ids form a group. For example, value 0 from an empty field gives null and no
      // option identity.
      return value > 0 ? Collections.singleton(CoreIdentities.option(value)) : null;
    }

    @Override
    protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
      // Resolves each option identity through the item resolver so that the comparator can work on
      // Option objects.
      La<ItemIdentity, Option> transformer = new La<ItemIdentity, Option>() {
        @Override
        public Option la(ItemIdentity argument) {
          return myItemResolver.resolveItem(argument, Option.class);
        }
      };
      return Util.orderByTransformer(groups, transformer, myOptionComparator);
    }
  }

  private class SelectFunction extends AbstractSelectFunction {
    protected SelectFunction(@NotNull ItemIdentity empty, La<Issue, Option> optionExtractor, IssueIndexReader<Long> reader) {
      super(empty, optionExtractor, reader, OPTION_COMPARATOR);
    }
  }

  /**
   * Orders cascading options so that each child follows its parent. Nulls come first: the sum
   * gives -1 when only o1 is null, 1 when only o2 is null and 0 when both are.
   */
  private static class CascadingOptionComparator implements Comparator<Option> {
    @Override
    public int compare(Option o1, Option o2) {
      if (o1 == null || o2 == null) {
        return (o1 == null ? -1 : 0) + (o2 == null ? 1 : 0);
      }

      Option p1 = o1.getParentOption();
      Option p2 = o2.getParentOption();

      // Both options are top-level (both parents null, which compare equal) or both are children.
      // The parents are compared first, then the options themselves. For example, children of
      // different parents follow their parents' order.
      if ((p1 == null) == (p2 == null)) {
        int cmp = OPTION_COMPARATOR.compare(p1, p2);
        if (cmp == 0) {
          cmp = OPTION_COMPARATOR.compare(o1, o2);
        }
        return cmp;
      }

      // o1 is top-level and o2 is a child. o1 is compared with o2's parent, and if o1 is that
      // parent it sorts before its child (-1).
      if (p1 == null) {
        int cmp = OPTION_COMPARATOR.compare(o1, p2);
        return cmp != 0 ? cmp : -1;
      }

      // Mirror case: o1 is a child and o2 is top-level. When o2 is o1's parent, the child sorts
      // after it (1).
      int cmp = OPTION_COMPARATOR.compare(p1, o2);
      return cmp != 0 ? cmp : 1;
    }
  }

  private class CascadingSelectFunction extends AbstractSelectFunction {
    protected CascadingSelectFunction(@NotNull ItemIdentity empty, La<Issue, Option> optionExtractor, IssueIndexReader<Long> reader) {
      super(empty, optionExtractor, reader, CASCADING_OPTION_COMPARATOR);
    }
  }

  /**
   * Groups by one project id taken from the issue. The system project field and project-picker
   * custom fields share this class and differ only in extractor and reader.
   */
  private class AbstractProjectFunction extends AbstractIssueSingleFunction<Long> {
    private final La<Issue, Long> myProjectIdExtractor;

    public AbstractProjectFunction(La<Issue, Long> projectIdExtractor, IssueIndexReader<Long> reader) {
      super(myItemResolver, NO_PROJECT, reader);
      myProjectIdExtractor = projectIdExtractor;
    }

    @NotNull
    @Override
    protected Long getValue(@NotNull Issue issue) {
      // A null project id becomes 0, which getGroups maps to no group.
      return StructureUtil.nnv(myProjectIdExtractor.la(issue), 0L);
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull Long value) {
      return value > 0 ? Collections.singleton(CoreIdentities.project(value)) : null;
    }

    @Override
    protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
      La<ItemIdentity, Project> transformer = new La<ItemIdentity, Project>() {
        @Override
        public Project la(ItemIdentity argument) {
          return myItemResolver.resolveItem(argument, Project.class);
        }
      };
      // Orders groups by project name, case-insensitively with nulls last, after resolving each
      // identity to a Project.
      return Util.orderByTransformer(groups, transformer, PROJECT_BY_NAME);
    }
  }

  private class ProjectFunction extends AbstractProjectFunction {
    public ProjectFunction() {
      super(JiraFunc.ISSUE_PROJECTID, new BasicReaders.PositiveLongValueReader("projid", 0L));
    }
  }

  /**
   * Groups by each label of the issue, so one issue can appear under several label groups. An
   * issue without labels gives an empty list, which stringIds turns into null.
   */
  private class AbstractLabelsFunction extends AbstractIssueMultiFunction<List<String>> {
    private final La<Issue, Set<Label>> myLabelsExtractor;

    public AbstractLabelsFunction(La<Issue, Set<Label>> labelsExtractor, IssueIndexReader<List<String>> reader) {
      super(myItemResolver, NO_LABELS, reader);
      myLabelsExtractor = labelsExtractor;
    }

    @NotNull
    @Override
    protected List<String> getValue(@NotNull Issue issue) {
      return JiraFunc.LABEL_LABEL.arrayList(myLabelsExtractor.la(issue), false);
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull List<String> value) {
      return stringIds("com.almworks.jira.structure:type-label", value);
    }

    @Override
    protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
      // Labels are ordered by their string id, case-insensitively, without resolving any item.
      ArrayList<ItemIdentity> itemIds = new ArrayList<>(groups);
      itemIds.sort(StructureFunc.ITEM_STRING_ID.comparator(String.CASE_INSENSITIVE_ORDER));
      return itemIds;
    }
  }

  private class LabelsFunction extends AbstractLabelsFunction {
    public LabelsFunction() {
      super(JiraFunc.ISSUE_LABELS, new BasicReaders.MultiStringValueReader("labels", Collections.emptyList()));
    }
  }

  /**
   * Groups by every version on the issue, keyed by version id. Groups are sorted by
   * VersionComparator reversed.
   */
  private class VersionFunction extends AbstractIssueMultiFunction<LongList> {
    private final La<Issue, Collection<Version>> myExtractor;

    protected VersionFunction(ItemIdentity empty, La<Issue, Collection<Version>> extractor, IssueIndexReader<LongList> reader) {
      super(myItemResolver, empty, reader);
      myExtractor = extractor;
    }

    @NotNull
    @Override
    protected LongList getValue(@NotNull Issue issue) {
      // Converts the extracted versions to their ids. An empty collection gives an empty list and
      // so no group.
      return La.longList(myExtractor.la(issue), JiraFunc.PROJECTCONSTANT_ID);
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull LongList value) {
      return longIds("com.almworks.jira.structure:type-version", value);
    }

    @Override
    protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
      La<ItemIdentity, Version> transformer = new La<ItemIdentity, Version>() {
        @Override
        public Version la(ItemIdentity argument) {
          return myItemResolver.resolveItem(argument, Version.class);
        }
      };
      return Util.orderByTransformer(groups, transformer, VERSION_COMPARATOR.reversed());
    }
  }

  /**
   * Reads the affected versions from the issue, or from the "version" index field through the
   * reader.
   */
  private class AffectsVersionsFunction extends VersionFunction {
    public AffectsVersionsFunction() {
      super(NO_VERSION, JiraFunc.ISSUE_AFFECTED_VERSIONS, new LaLongListIndexReader("version", LuceneFunc.PARSE_LONG_POSITIVE));
    }
  }

  /**
   * Same as AffectsVersionsFunction but for fix versions, with its own empty folder and the
   * "fixfor" index field.
   */
  private class FixVersionsFunction extends VersionFunction {
    public FixVersionsFunction() {
      super(NO_FIX_VERSION, JiraFunc.ISSUE_FIX_VERSIONS, new LaLongListIndexReader("fixfor", LuceneFunc.PARSE_LONG_POSITIVE));
    }
  }

  /**
   * Groups by every option chosen in a multi-select field. Groups are ordered with the same
   * sequence comparator as single selects.
   */
  private class MultiSelectFunction extends AbstractIssueMultiFunction<LongList> {
    final La<Issue, Collection<Option>> myMultiSelectExtractor;

    public MultiSelectFunction(@NotNull ItemIdentity empty, La<Issue, Collection<Option>> multiSelectExtractor, IssueIndexReader<LongList> reader) {
      super(myItemResolver, empty, reader);
      myMultiSelectExtractor = multiSelectExtractor;
    }

    @NotNull
    @Override
    protected LongList getValue(@NotNull Issue issue) {
      return La.longList(myMultiSelectExtractor.la(issue), JiraFunc.OPTION_ID);
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull LongList value) {
      return longIds("com.almworks.jira.structure:type-cf-option", value);
    }

    @Override
    protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
      La<ItemIdentity, Option> transformer = new La<ItemIdentity, Option>() {
        @Override
        public Option la(ItemIdentity argument) {
          return myItemResolver.resolveItem(argument, Option.class);
        }
      };
      return Util.orderByTransformer(groups, transformer, OPTION_COMPARATOR);
    }
  }

  /**
   * Groups by the group names in a multi-group field. Group identities use the name as string id
   * and are ordered by it case-insensitively.
   */
  private class MultiGroupFunction extends AbstractIssueMultiFunction<List<String>> {
    final La<Issue, Collection<Group>> myMultiGroupExtractor;

    public MultiGroupFunction(@NotNull ItemIdentity empty, La<Issue, Collection<Group>> multiGroupExtractor,
      IssueIndexReader<List<String>> reader)
    {
      super(myItemResolver, empty, reader);
      myMultiGroupExtractor = multiGroupExtractor;
    }

    @NotNull
    @Override
    protected List<String> getValue(@NotNull Issue issue) {
      return JiraFunc.GROUP_NAME.arrayList(myMultiGroupExtractor.la(issue), false);
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull List<String> value) {
      return stringIds("com.almworks.jira.structure:type-group", value);
    }

    @Override
    protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
      List<ItemIdentity> result = new ArrayList<>(groups);
      result.sort(StructureFunc.ITEM_STRING_ID.comparator(String.CASE_INSENSITIVE_ORDER));
      return result;
    }
  }

  /**
   * Shared ordering for user groupings. Only identities of the user item type with a string id are
   * kept, and each key is resolved through the user manager. Users are sorted by display name,
   * null treated as empty, and identities are rebuilt from the user keys. Keys with no user are
   * dropped from the result.
   */
  private abstract class AbstractUserFunction<V> extends AbstractIssueFunction<V> {
    protected AbstractUserFunction(@NotNull ItemIdentity empty, IssueIndexReader<V> reader) {
      super(myItemResolver, empty, reader);
    }

    @Override
    protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
      List<ApplicationUser> users = new ArrayList<>(groups.size());
      for (ItemIdentity ii : groups) {
        if ("com.almworks.jira.structure:type-user".equals(ii.getItemType()) && ii.isStringId()) {
          ApplicationUser user = myHelper.getUserManager().getUserByKey(ii.getStringId());
          if (user != null) {
            users.add(user);
          }
        }
      }

      // nn keeps the comparator from seeing a null display name.
      users.sort(Comparator.comparing(u -> StructureUtil.nn(u.getDisplayName())));
      List<ItemIdentity> result = new ArrayList<>(users.size());
      for (ApplicationUser user : users) {
        result.add(ItemIdentity.stringId("com.almworks.jira.structure:type-user", user.getKey()));
      }
      return result;
    }
  }

  /**
   * Groups by every user in a multi-user field. Returning false means no group, including the
   * empty one, is exclusive.
   */
  private class MultiUserFunction extends AbstractUserFunction<List<String>> {
    final La<Issue, List<String>> myMultiUserExtractor;

    public MultiUserFunction(@NotNull ItemIdentity empty, La<Issue, List<String>> multiUserExtractor, IssueIndexReader<List<String>> reader) {
      super(empty, reader);
      myMultiUserExtractor = multiUserExtractor;
    }

    @NotNull
    @Override
    protected List<String> getValue(@NotNull Issue issue) {
      return myMultiUserExtractor.la(issue);
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull List<String> value) {
      return stringIds("com.almworks.jira.structure:type-user", value);
    }

    @Override
    public boolean isExclusiveGroup(@NotNull ItemIdentity group) {
      return false;
    }
  }

  /**
   * Groups by one user id. A null id becomes "", which getGroups maps to no group. Every group is
   * exclusive, as an issue holds only one value here.
   */
  private class SingleUserFunction extends AbstractUserFunction<String> {
    private final La<Issue, String> myUserExtractor;

    private SingleUserFunction(ItemIdentity empty, @NotNull La<Issue, String> userExtractor, IssueIndexReader<String> reader) {
      super(empty, reader);
      myUserExtractor = userExtractor;
    }

    @NotNull
    @Override
    protected String getValue(@NotNull Issue issue) {
      return StructureUtil.nn(myUserExtractor.la(issue));
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull String value) {
      return value.isEmpty() ? null : Collections.singleton(CoreIdentities.user(value));
    }

    @Override
    public boolean isExclusiveGroup(@NotNull ItemIdentity group) {
      return true;
    }
  }

  /**
   * Reporter, creator and assignee differ only in the empty folder, the issue extractor and the
   * index field with its parser.
   */
  private class ReporterUserFunction extends SingleUserFunction {
    private ReporterUserFunction() {
      super(NO_REPORTER, JiraFunc.ISSUE_REPORTERID, new LaSingleValueReader("issue_author", LuceneFunc.PARSE_REPORTERID, ""));
    }
  }

  private class CreatorUserFunction extends SingleUserFunction {
    private CreatorUserFunction() {
      super(NO_CREATOR, JiraFunc.ISSUE_CREATORID, new LaSingleValueReader("issue_creator", LuceneFunc.PARSE_CREATORID, ""));
    }
  }

  private class AssigneeUserFunction extends SingleUserFunction {
    private AssigneeUserFunction() {
      super(UNASSIGNED, JiraFunc.ISSUE_ASSIGNEEID, new LaSingleValueReader("issue_assignee", LuceneFunc.PARSE_ASSIGNEEID, ""));
    }
  }

  /**
   * Groups by the string id of an issue constant such as a status or priority. With a null index
   * field name no reader is created. Group order follows getAllObjectsOrdered rather than any
   * comparator.
   */
  private abstract class AbstractIssueConstantFunction<T extends IssueConstant> extends AbstractIssueSingleFunction<String> {
    private final La<Issue, String> myExtractor;
    private final String myItemType;

    private AbstractIssueConstantFunction(@NotNull ItemIdentity empty, @NotNull La<Issue, T> extractor,
      @Nullable String indexFieldName, @NotNull String itemType)
    {
      super(myItemResolver, empty, indexFieldName == null ? null : new LaSingleValueReader(indexFieldName, LuceneFunc.PARSE_ISSUECONSTANTID, ""));
      // Composes the extractor with ISSUECONSTANT_ID, so getValue sees the constant's id and not
      // the object.
      myExtractor = extractor.supply(JiraFunc.ISSUECONSTANT_ID);
      myItemType = itemType;
    }

    @NotNull
    @Override
    protected String getValue(@NotNull Issue issue) {
      return StructureUtil.nn(myExtractor.la(issue));
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull String value) {
      return value.isEmpty() ? null : Collections.singleton(ItemIdentity.stringId(myItemType, value));
    }

    protected abstract Iterable<T> getAllObjectsOrdered();

    @Override
    protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
      List<ItemIdentity> result = new ArrayList<>();
      for (T object : getAllObjectsOrdered()) {
        ItemIdentity itemId = ItemIdentity.stringId(myItemType, object.getId());
        if (groups.contains(itemId)) {
          result.add(itemId);
        }
      }
      return result;
    }
  }

  private class IssueTypeFunction extends AbstractIssueConstantFunction<IssueType> {
    private IssueTypeFunction() {
      super(NO_ISSUE_TYPE, JiraFunc.ISSUE_ISSUETYPE, "type", "com.almworks.jira.structure:type-issuetype");
    }

    @Override
    protected Iterable<IssueType> getAllObjectsOrdered() {
      return myConstantsManager.getAllIssueTypeObjects();
    }
  }

  private class StatusFunction extends AbstractIssueConstantFunction<Status> {
    private StatusFunction() {
      super(NO_STATUS, JiraFunc.ISSUE_STATUS, "status", "com.almworks.jira.structure:type-status");
    }

    @Override
    protected Iterable<Status> getAllObjectsOrdered() {
      // Copies the statuses before sorting and orders them by status category. List.sort is
      // stable, so statuses in the same category keep the order getStatuses gave.
      List<Status> statuses = new ArrayList<>(myConstantsManager.getStatuses());
      statuses.sort(Comparator.comparing(Status::getStatusCategory));
      return statuses;
    }
  }

  private class ResolutionFunction extends AbstractIssueConstantFunction<Resolution> {
    private ResolutionFunction() {
      super(UNRESOLVED, JiraFunc.ISSUE_RESOLUTION, "resolution", "com.almworks.jira.structure:type-resolution");
    }

    @Override
    protected Iterable<Resolution> getAllObjectsOrdered() {
      return myConstantsManager.getResolutions();
    }
  }

  private class PriorityFunction extends AbstractIssueConstantFunction<Priority> {
    private PriorityFunction() {
      super(NO_PRIORITY, JiraFunc.ISSUE_PRIORITY, "priority", "com.almworks.jira.structure:type-priority");
    }

    @Override
    protected Iterable<Priority> getAllObjectsOrdered() {
      return myConstantsManager.getPriorities();
    }
  }

  /**
   * Groups by every component on the issue. The class is its own comparator, which
   * sortRegularGroups uses after resolving ids through the component manager.
   */
  private class ProjectComponentFunction extends AbstractIssueMultiFunction<LongList> implements Comparator<ProjectComponent> {
    public ProjectComponentFunction() {
      super(myItemResolver, NO_COMPONENTS, new LaLongListIndexReader("component", LuceneFunc.PARSE_LONG_POSITIVE));
    }

    @NotNull
    @Override
    protected LongList getValue(@NotNull Issue issue) {
      return La.longList(issue.getComponents(), JiraFunc.PROJECTCONSTANT_ID);
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull LongList value) {
      return longIds("com.almworks.jira.structure:type-project-component", value);
    }

    @Override
    protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
      La<ItemIdentity, ProjectComponent> transformer = new La<ItemIdentity, ProjectComponent>() {
        @Override
        public ProjectComponent la(ItemIdentity argument) {
          return myProjectComponentManager.getProjectComponent(argument.getLongId());
        }
      };
      return Util.orderByTransformer(groups, transformer, this);
    }

    @Override
    public int compare(ProjectComponent o1, ProjectComponent o2) {
      if (o1 == o2) {
        return 0;
      }
      if (o1 == null) {
        return 1;
      }
      if (o2 == null) {
        return -1;
      }
      if (!Util.equals(o1.getProjectId(), o2.getProjectId())) {
        Project p1 = myProjectManager.getProjectObj(o1.getProjectId());
        Project p2 = myProjectManager.getProjectObj(o2.getProjectId());
        int cmp = PROJECT_BY_NAME.compare(p1, p2);
        if (cmp != 0) {
          return cmp;
        }
      }
      return PROJECTCONSTANT_BY_NAME.compare(o1, o2);
    }
  }

  /**
   * Moves an issue between request-type groups by recording an effect that sets the request type
   * by id. The second effect swaps from and to, giving the inverse change. A null side, such as
   * the no-request-type group, is passed as a null id.
   */
  private class ServiceRequestTypeCustomFieldMover extends AbstractFieldMover<RequestType> {
    protected ServiceRequestTypeCustomFieldMover() {
      super(NO_REQUEST_TYPE, RequestType.class);
    }

    @Override
    protected void moveIssue(
      long rowId, @NotNull Issue issue,
      boolean clear, @Nullable RequestType from, @Nullable RequestType to, @NotNull StructureGenerator.HandlingContext context)
    {
      Integer fromId = from == null ? null : from.getId();
      Integer toId = to == null ? null : to.getId();
      context.effect(new SetServiceRequestTypeEffect(myItemResolver, myIssueService, myServiceDeskIntegration, myHelper, issue, fromId, toId),
        new SetServiceRequestTypeEffect(myItemResolver, myIssueService, myServiceDeskIntegration, myHelper, issue, toId, fromId)
      );
    }

    @Override
    protected boolean validateCreate(@NotNull Issue issue, @NotNull RequestType value, @NotNull StructureGenerator.HandlingContext context) {
      ServiceResult serviceResult = myServiceDeskIntegration.validateUpdate(issue, null, value);
      boolean valid = serviceResult.isValid();
      if (!valid) {
        context.block(CommonUtil.asErrorMessage(serviceResult.getErrorCollection()));
      }
      return valid;
    }
  }
}
