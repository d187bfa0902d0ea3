/*
 * Groups the rows of a generated structure by the value of one issue field, either a system field
 * or a custom field, and turns drags between those groups into issue edits. createGrouperFunction
 * looks up a supplier by field id, first in myGroupings and then by matching the custom field type
 * against myCustomTypeGroupings. The supplier returns a fresh AbstractIssueFunction, which maps
 * each visible issue row to group identities and caches per-issue values that setContext may
 * preload from the Lucene index. createGroupRows then emits the group rows in a field-specific
 * order, with the empty-value folder and the not-an-issue folder at the end. createUpdateHandler
 * returns a mover whose moveGroupedItem turns a drop into two UpdateEffects, the change and its
 * inverse. Each effect re-resolves the issue, validates through a Jira service and hands the
 * actual write to the effect context as a deferred runnable.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.forest.ItemListBuilder;
import com.almworks.jira.structure.api2g.generator.GeneratorPreset;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.StructurePosition;
import com.almworks.jira.structure.api2g.generator.UpdateEffect;
import com.almworks.jira.structure.api2g.generator.UpdateHandlingGenerator;
import com.almworks.jira.structure.api2g.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api2g.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemIdentitySet;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.lucene.BasicReaders;
import com.almworks.jira.structure.lucene.CachedLaSingleValueReader;
import com.almworks.jira.structure.lucene.IssueIndexReader;
import com.almworks.jira.structure.lucene.LaLongListIndexReader;
import com.almworks.jira.structure.lucene.LaSingleValueReader;
import com.almworks.jira.structure.lucene.LuceneFunc;
import com.almworks.jira.structure.services.StructureLuceneHelper;
import com.almworks.jira.structure.services2g.row.RowUtil;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.La2;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.StructureRunnable;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.EmptyEffect;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueInputParameters;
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
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ComparatorUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldGrouper extends AbstractGenerator.Grouper {
  /**
   * Folder identities used as synthetic groups. NOT_AN_ISSUE collects rows that are not visible
   * issues. Each NO_ or UN- constant collects the issues whose field has no value under the
   * matching grouping, and the movers treat a drop onto one of those folders as clearing the
   * field.
   */
  public static final ItemIdentity NOT_AN_ISSUE = folder("not-an-issue");

  public static final ItemIdentity NO_PROJECT = folder("no-project");
  public static final ItemIdentity NO_LABELS = folder("no-labels");
  public static final ItemIdentity NO_REPORTER = folder("no-reporter");
  public static final ItemIdentity NO_CREATOR = folder("no-creator");
  public static final ItemIdentity NO_USER = folder("no-user");
  public static final ItemIdentity UNASSIGNED = folder("unassigned");
  public static final ItemIdentity NO_STATUS = folder("no-status");
  public static final ItemIdentity UNRESOLVED = folder("unresolved");
  public static final ItemIdentity NO_ISSUE_TYPE = folder("no-issue-type");
  public static final ItemIdentity NO_VERSION = folder("no-version");
  public static final ItemIdentity NO_FIX_VERSION = folder("no-fix-version");
  public static final ItemIdentity NO_COMPONENTS = folder("no-components");
  public static final ItemIdentity NO_PRIORITY = folder("no-priority");
  public static final ItemIdentity NO_OPTION = folder("no-option");
  public static final ItemIdentity NO_GROUP = folder("no-group");

  /**
   * Builds a string-id identity of the folder item type by appending the given id to a fixed
   * prefix, so every constant above gets its own distinct folder identity.
   */
  @NotNull
  static ItemIdentity folder(String id) {
    return ItemIdentity.stringId("com.almworks.jira.structure:type-folder", "s.grouper.field.+" + id);
  }

  /**
   * Case-insensitive name order that places null names after every non-null name; the project and
   * project-constant comparators below build on it, so unnamed entries sort to the end.
   */
  private static final Comparator<String> NAME_ORDER = ComparatorUtils.<String>nullHighComparator(String.CASE_INSENSITIVE_ORDER);

  private static final Comparator<Project> PROJECT_BY_NAME = JiraFunc.PROJECT_NAME.comparator(NAME_ORDER);
  /**
   * Versions are ordered with Jira's own VersionComparator rather than by name, so version groups
   * follow the order the version list itself has.
   */
  private static final Comparator<Version> VERSION_COMPARATOR = VersionComparator.COMPARATOR;
  private static final Comparator<ProjectConstant> PROJECTCONSTANT_BY_NAME = JiraFunc.PROJECTCONSTANT_NAME.comparator(NAME_ORDER);
  /**
   * Options compare by their sequence through JiraFunc.OPTION_SEQUENCE; a null option sorts after
   * any real one.
   */
  private static final Comparator<Option> OPTION_COMPARATOR = ComparatorUtils.nullHighComparator(La.comparator(JiraFunc.OPTION_SEQUENCE));
  private static final Comparator<Option> CASCADING_OPTION_COMPARATOR = new CascadingOptionComparator();

  /**
   * Orders cascading-select options so that each parent is directly followed by its children.
   * Options are compared first by their parent, or by themselves when top-level, and only then by
   * their own sequence.
   */
  private static class CascadingOptionComparator implements Comparator<Option> {

    @Override
    public int compare(Option o1, Option o2) {
      // Unlike OPTION_COMPARATOR, this comparator places a null option first rather than last.
      if (o1 == null && o2 == null) return 0;
      if (o1 == null) return -1;
      if (o2 == null) return 1;

      Option p1 = o1.getParentOption();
      Option p2 = o2.getParentOption();

      // Exactly one of the two options is a child. The top-level option is compared with the
      // child's parent, and a tie means the top-level option is that very parent, so it goes
      // first. Example: parent A (sequence 1) and its child A1 give compare(A, A1) = -1 and
      // compare(A1, A) = 1. A top-level B with sequence 2 against A1 compares B with A and yields
      // a positive result, so A1 sorts before B.
      if (p1 == null ^ p2 == null) {
        if (p1 == null) {
          final int cmp = OPTION_COMPARATOR.compare(o1, p2);
          return (cmp != 0) ? cmp : -1;
        } else {
          final int cmp = OPTION_COMPARATOR.compare(p1, o2);
          return (cmp != 0) ? cmp : 1;
        }
      } else {
        // both non-null or both null
        int cmp = OPTION_COMPARATOR.compare(p1, p2);
        if (cmp == 0) {
          cmp = OPTION_COMPARATOR.compare(o1, o2);
        }
        return cmp;
      }
    }
  }

  /**
   * The Jira services and helpers below are injected once through the constructor. The grouping
   * functions and movers further down are inner classes that reach them through the enclosing
   * instance, which is why most of those classes are not static.
   */
  private final StructurePluginHelper myHelper;

  private final ItemResolver myItemResolver;
  private final LabelService myLabelService;
  private final IssueService myIssueService;
  private final ConstantsManager myConstantsManager;
  private final FieldManager myFieldManager;
  private final ProjectManager myProjectManager;
  private final ProjectComponentManager myProjectComponentManager;
  private final CustomFieldManager myCustomFieldManager;
  private final StructureLuceneHelper myLuceneHelper;

  public FieldGrouper(StructurePluginHelper helper, LabelService labelService,
    IssueService issueService, ConstantsManager constantsManager,
    ItemResolver itemResolver, FieldManager fieldManager, ProjectManager projectManager,
    ProjectComponentManager projectComponentManager, CustomFieldManager customFieldManager, StructureLuceneHelper luceneHelper)
  {
    myHelper = helper;
    myItemResolver = itemResolver;
    myLabelService = labelService;
    myIssueService = issueService;
    myConstantsManager = constantsManager;
    myFieldManager = fieldManager;
    myProjectManager = projectManager;
    myProjectComponentManager = projectComponentManager;
    myCustomFieldManager = customFieldManager;
    myLuceneHelper = luceneHelper;
  }

  /**
   * Offers one preset per field that getSupportedFields returns. Each preset is labelled with the
   * field's name translated for the current user when its name key is defined, and with the raw
   * field name otherwise. Its parameters hold only the field id, the same shape that
   * buildParametersFromForm produces.
   */
  @Nullable
  public List<GeneratorPreset> getPresets() {
    I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(StructureAuth.getUser());
    List<GeneratorPreset> presets = new ArrayList<GeneratorPreset>();
    for (Field field : getSupportedFields()) {
      presets.add(new GeneratorPreset(
        i18n.isKeyDefined(field.getNameKey()) ? i18n.getText(field.getNameKey()) : field.getName(),
        mapOf("fieldId", field.getId())));
    }
    return presets;
  }

  /**
   * Maps system field ids to suppliers rather than to instances, so every createGrouperFunction
   * call gets a new function with its own cache reference and change-filter state. The key set
   * also defines which system fields getSupportedSystemFields offers and which ids
   * buildParametersFromForm accepts without a FieldManager lookup.
   */
  private final Map<String, Supplier<AbstractIssueFunction>> myGroupings = ImmutableMap.<String, Supplier<AbstractIssueFunction>> builder()
    .put("project", new Supplier<AbstractIssueFunction>() {
      @Override
      public AbstractIssueFunction get() {
        return new ProjectFunction();
      }
    })
    .put("labels", new Supplier<AbstractIssueFunction>() {
      @Override
      public AbstractIssueFunction get() {
        return new LabelsFunction();
      }
    })
    .put("reporter", new Supplier<AbstractIssueFunction>() {
      @Override
      public AbstractIssueFunction get() {
        return new ReporterUserFunction();
      }
    })
    .put("creator", new Supplier<AbstractIssueFunction>() {
      @Override
      public AbstractIssueFunction get() {
        return new CreatorUserFunction();
      }
    })
    .put("assignee", new Supplier<AbstractIssueFunction>() {
      @Override
      public AbstractIssueFunction get() {
        return new AssigneeUserFunction();
      }
    })
    .put("status", new Supplier<AbstractIssueFunction>() {
      @Override
      public AbstractIssueFunction get() {
        return new StatusFunction();
      }
    })
    .put("resolution", new Supplier<AbstractIssueFunction>() {
      @Override
      public AbstractIssueFunction get() {
        return new ResolutionFunction();
      }
    })
    .put("issuetype", new Supplier<AbstractIssueFunction>() {
      @Override
      public AbstractIssueFunction get() {
        return new IssueTypeFunction();
      }
    })
    .put("versions", new Supplier<AbstractIssueFunction>() {
      @Override
      public AbstractIssueFunction get() {
        return new AffectsVersionsFunction();
      }
    })
    .put("fixVersions", new Supplier<AbstractIssueFunction>() {
      @Override
      public AbstractIssueFunction get() {
        return new FixVersionsFunction();
      }
    })
    .put("priority", new Supplier<AbstractIssueFunction>() {
      @Override
      public AbstractIssueFunction get() {
        return new PriorityFunction();
      }
    })
    .put("components", new Supplier<AbstractIssueFunction>() {
      @Override
      public AbstractIssueFunction get() {
        return new ProjectComponentFunction();
      }
    })
    .build();

  /**
   * Matches a custom field's type against one CustomFieldType class. On a match it yields a
   * supplier that builds the grouping function from the field, the type cast to that class, and
   * the field id, which serves as the index field name.
   */
  private abstract class GrouperFunctionSupplierFactory <X extends CustomFieldType> {
    private final Class<X> myCFTClass;

    GrouperFunctionSupplierFactory(Class<X> clazz) {
      myCFTClass = clazz;
    }

    @Nullable
    final Supplier<AbstractIssueFunction> get(CustomField customField) {
      CustomFieldType customFieldType = customField.getCustomFieldType();
      // isAssignableFrom lets subclasses of the configured type match too, so a custom field type
      // that extends a listed type is grouped like its base type.
      if (!isCFTSupported(customFieldType.getClass())) {
        return null;
      }
      // The cast cannot fail because the type check above passed. The cast type and the index
      // field name are captured once here and reused by every function the supplier creates later.
      final X castCFType = myCFTClass.cast(customFieldType);
      final String indexFieldName = customField.getId();
      return new Supplier<AbstractIssueFunction>() {
        @Override
        public AbstractIssueFunction get() {
          return checkedGet(customField, castCFType, indexFieldName);
        }
      };
    }

    public boolean isCFTSupported(Class<? extends CustomFieldType> customFieldType) {
      return myCFTClass.isAssignableFrom(customFieldType);
    }

    abstract AbstractIssueFunction checkedGet(CustomField customField, X customFieldType, String indexFieldName);
  }

  /**
   * Custom field type handlers, tried in list order; getSupplier returns the first match, so if a
   * type matched several entries the earliest one would win. Each entry pairs a CustomFieldUtils
   * accessor that reads the value from an Issue with an index reader that setContext uses for bulk
   * preloading.
   */
  private List<GrouperFunctionSupplierFactory<?>> myCustomTypeGroupings = ImmutableList.<GrouperFunctionSupplierFactory<?>>builder()
    .add(new GrouperFunctionSupplierFactory<ProjectCFType>(ProjectCFType.class) {
      @Override
      public AbstractIssueFunction checkedGet(CustomField customField, ProjectCFType customFieldType, String indexFieldName) {
        // Project picker fields group by project id. The index reader defaults to 0 when a
        // document has no value, and AbstractProjectFunction treats 0 as no project.
        return new AbstractProjectFunction(
          CustomFieldUtils.projectIdAccessor(customField, customFieldType),
          new BasicReaders.PositiveLongValueReader(indexFieldName, 0L));
      }
    })
    .add(new GrouperFunctionSupplierFactory<UserCFType>(UserCFType.class) {
      @Override
      AbstractIssueFunction checkedGet(CustomField customField, UserCFType userCFType, String indexFieldName) {
        // Single user picker fields group by the user id string, with "" from the index meaning no
        // user and leading to the NO_USER folder.
        return new SingleUserFunction(NO_USER,
          CustomFieldUtils.userIdAccessor(customField, userCFType),
          new BasicReaders.StringValueReader(indexFieldName, ""));
      }
    })
    .add(new GrouperFunctionSupplierFactory<SelectCFType>(SelectCFType.class) {
      @Override
      AbstractIssueFunction checkedGet(CustomField customField, SelectCFType customFieldType, String indexFieldName) {
        // Single select fields group by option id, with 0 as the index default for no selection.
        return new SelectFunction(NO_OPTION,
          CustomFieldUtils.optionAccessor(customField, customFieldType),
          new BasicReaders.PositiveLongValueReader(indexFieldName, 0L));
      }
    })
    .add(new GrouperFunctionSupplierFactory<VersionCFType>(VersionCFType.class) {
      @Override
      AbstractIssueFunction checkedGet(CustomField customField, VersionCFType customFieldType, String indexFieldName) {
        // Version picker fields are grouped as a list of version ids whether they allow one
        // version or several; an empty list from the index means no version.
        return new VersionFunction(
          NO_VERSION,
          CustomFieldUtils.versionsAccessor(customField, customFieldType),
          new LaLongListIndexReader(indexFieldName, LuceneFunc.PARSE_LONG_POSITIVE, LongList.EMPTY)
        );
      }
    })
    .add(new GrouperFunctionSupplierFactory<MultiUserCFType>(MultiUserCFType.class) {
      @Override
      AbstractIssueFunction checkedGet(CustomField customField, MultiUserCFType customFieldType, String indexFieldName) {
        return new MultiUserFunction(NO_USER,
          CustomFieldUtils.userIdsAccessor(customField, customFieldType),
          new BasicReaders.MultiStringValueReader(indexFieldName, Collections.<String>emptyList())
        );
      }
    })
    .add(new GrouperFunctionSupplierFactory<MultiGroupCFType>(MultiGroupCFType.class) {
      @Override
      AbstractIssueFunction checkedGet(CustomField customField, MultiGroupCFType customFieldType, String indexFieldName) {
        return new MultiGroupFunction(NO_GROUP,
          CustomFieldUtils.groupsAccessor(customField, customFieldType),
          new BasicReaders.MultiStringValueReader(indexFieldName, Collections.<String>emptyList())
        );
      }
    })
    .add(new GrouperFunctionSupplierFactory<MultiSelectCFType>(MultiSelectCFType.class) {
      @Override
      AbstractIssueFunction checkedGet(CustomField customField, MultiSelectCFType customFieldType, String indexFieldName) {
        return new MultiSelectFunction(NO_OPTION,
          CustomFieldUtils.optionsAccessor(customField, customFieldType),
          new LaLongListIndexReader(indexFieldName, LuceneFunc.PARSE_LONG_POSITIVE, LongList.EMPTY)
        );
      }
    })
    .add(new GrouperFunctionSupplierFactory<LabelsCFType>(LabelsCFType.class) {
      @Override
      AbstractIssueFunction checkedGet(CustomField customField, LabelsCFType customFieldType, String indexFieldName) {
        return new AbstractLabelsFunction(
          CustomFieldUtils.labelsAccessor(customField, customFieldType),
          new BasicReaders.MultiStringValueReader(indexFieldName, Collections.<String>emptyList())
        );
      }
    })
    .add(new GrouperFunctionSupplierFactory<CascadingSelectCFType>(CascadingSelectCFType.class) {
      @Override
      AbstractIssueFunction checkedGet(CustomField customField, CascadingSelectCFType customFieldType, String indexFieldName) {
        // The cascading select value is read from the field id with "_combined" appended and
        // parsed by LuceneFunc.PARSE_CASCADE_OPTID into a single option id, defaulting to 0 when
        // nothing is selected.
        return new CascadingSelectFunction(NO_OPTION,
          CustomFieldUtils.cascadeOptionAccessor(customField, customFieldType),
          new CachedLaSingleValueReader<Long>(indexFieldName + "_combined",
            LuceneFunc.PARSE_CASCADE_OPTID, 0L));
      }
    })
    .build();

  /**
   * Returns the supplier from the first factory that accepts the field's type, or null when none
   * does, in which case createGrouperFunction returns null for that field.
   */
  private Supplier<AbstractIssueFunction> getSupplier(CustomField customField) {
    for (GrouperFunctionSupplierFactory<?> supplierFactory : myCustomTypeGroupings) {
      Supplier<AbstractIssueFunction> supplier = supplierFactory.get(customField);
      if (supplier != null) return supplier;
    }
    return null;
  }

  /**
   * Applies the same type test as getSupplier without building a supplier; field listing and form
   * validation rely on it, so both stay consistent with myCustomTypeGroupings.
   */
  private boolean isCFSupported(CustomField customField) {
    final CustomFieldType cf = customField.getCustomFieldType();
    Class<? extends CustomFieldType> cftClass = cf.getClass();
    for (GrouperFunctionSupplierFactory<?> supplierFactory : myCustomTypeGroupings) {
      if (supplierFactory.isCFTSupported(cftClass)) return true;
    }
    return false;
  }

  /**
   * Resolves the field id first as a system field and only then as a custom field id; an unknown
   * id or an unsupported custom type yields null. The new function is bound to the context before
   * it is returned: setContext installs the cache that getGroups reads, and the function is
   * registered with the context as an item change filter.
   */
  public StructureGenerator.Grouper.GrouperFunction createGrouperFunction(@NotNull Map<String, Object> parameters,
    @NotNull StructureGenerator.GenerationContext context)
  {
    String fieldId = StructureUtil.getSingleParameter(parameters, "fieldId");
    Supplier<AbstractIssueFunction> factory = myGroupings.get(fieldId);
    if (factory == null) {
      CustomField customField = myCustomFieldManager.getCustomFieldObject(fieldId);
      if (customField != null) {
        factory = getSupplier(customField);
      }
    }
    if (factory == null) {
      return null;
    }

    AbstractIssueFunction function = factory.get();
    function.setContext(context, myLuceneHelper);
    context.addItemChangeFilter(function);
    return function;
  }

  /**
   * Update handlers for the system fields that accept drag-and-drop edits. Project, status,
   * resolution, issue type and creator have no mover here, so createUpdateHandler falls through to
   * the custom field lookup for them. These movers are single shared instances, while custom field
   * movers are created per call.
   */
  private final Map<String, UpdateHandlingGenerator.Grouper.GrouperUpdateHandler> myMovers = ImmutableMap
    .<String, UpdateHandlingGenerator.Grouper.GrouperUpdateHandler> builder()
    .put("priority", new PriorityMover())

    .put("components", new ProjectComponentsMover())
    .put("versions", new AffectsVersionsMover())
    .put("fixVersions", new FixVersionsMover())

    .put("labels", new LabelsMover())

    .put("assignee", new AssigneeMover())
    .put("reporter", new ReporterMover())
    .build();

  /**
   * Returns the shared system mover when there is one. Otherwise it resolves the custom field and
   * chooses a mover by instanceof checks in order, so a subclass of an earlier listed type takes
   * that type's mover. Version fields pick the single or the multi mover from isMultiple, although
   * grouping reads both kinds as version lists. Any other type gets null, and its groups cannot be
   * edited by dragging.
   */
  @Nullable
  public UpdateHandlingGenerator.Grouper.GrouperUpdateHandler createUpdateHandler(@NotNull Map<String, Object> parameters) {
    String fieldId = StructureUtil.getSingleParameter(parameters, "fieldId");
    UpdateHandlingGenerator.Grouper.GrouperUpdateHandler mover = myMovers.get(fieldId);
    if (mover != null)
      return mover;

    CustomField customField = myCustomFieldManager.getCustomFieldObject(fieldId);
    if (customField == null)
      return null;

    CustomFieldType fieldType = customField.getCustomFieldType();
    if (fieldType instanceof SelectCFType) {
      return new SingleSelectCustomFieldMover(customField);
    } else if (fieldType instanceof MultiSelectCFType) {
      return new MultiSelectCustomFieldMover(customField);
    } else if (fieldType instanceof CascadingSelectCFType) {
      return new CascadeCustomFieldMover(customField);
    } else if (fieldType instanceof LabelsCFType) {
      return new LabelsCustomFieldMover(customField);
    } else if (fieldType instanceof ProjectCFType) {
      return new ProjectCustomFieldMover(customField);
    } else if (fieldType instanceof VersionCFType) {
      if (((VersionCFType) fieldType).isMultiple())
        return new MultiVersionCustomFieldMover(customField);
      else
        return new SingleVersionCustomFieldMover(customField);
    } else if (fieldType instanceof UserCFType) {
      return new SingleUserCustomFieldMover(customField);
    } else if (fieldType instanceof MultiUserCFType) {
      return new MultiUserCustomFieldMover(customField);
    } else if (fieldType instanceof MultiGroupCFType) {
      return new MultiGroupCustomFieldMover(customField);
    } else
      return null;
  }

  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    form.put("fieldId", StructureUtil.getSingleParameter(parameters, "fieldId"));
  }

  @Nullable
  public String getSemanticLabel(@NotNull Map<String, Object> parameters) {
    return getFieldName(parameters);
  }

  /**
   * Validates the chosen field and returns {fieldId} on success, or an empty map after adding an
   * error under the "fieldId" key. Ids from myGroupings are accepted as they are. Any other id
   * must resolve through FieldManager, and only a custom field whose type passes isCFSupported is
   * accepted. A resolvable system field outside myGroupings gets the not-supported error, which
   * names the field in the current user's locale.
   */
  @NotNull
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    String fieldId = StructureUtil.getSingleParameter(form, "fieldId");
    if (fieldId == null) {
      errors.addError("fieldId", myHelper.getI18nHelper().getText("s.gen.grp.field.error.no-field-selected"));
      return Collections.emptyMap();
    }

    if (myGroupings.containsKey(fieldId))
      return mapOf("fieldId", fieldId);

    final Field field = myFieldManager.getField(fieldId);
    if (field == null) {
      errors.addError("fieldId", myHelper.getI18nHelper().getText("s.gen.grp.field.error.no-field", fieldId));
      return Collections.emptyMap();
    }
    if (field instanceof CustomField) {
      if (isCFSupported(((CustomField) field)))
        return mapOf("fieldId", fieldId);
    }

    I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(StructureAuth.getUser());
    final String name = i18n.isKeyDefined(field.getNameKey()) ? i18n.getText(field.getNameKey()) : field.getName();
    errors.addError("fieldId", myHelper.getI18nHelper().getText("s.gen.grp.field.error.not-supported", name));
    return Collections.emptyMap();
  }

  /**
   * Combines the system fields from myGroupings that FieldManager can resolve with every custom
   * field of a supported type, then sorts the list by Field's natural ordering.
   */
  public Collection<Field> getSupportedFields() {
    List<Field> fields = new ArrayList<Field>();
    getSupportedSystemFields(fields);
    getSupportedCustomFields(fields);
    Collections.sort(fields);

    return fields;
  }

  /**
   * Ids that FieldManager does not resolve are left out of the list, yet buildParametersFromForm
   * still accepts them because it checks myGroupings first.
   */
  private void getSupportedSystemFields(List<Field> fields) {
    for (String fieldId : myGroupings.keySet()) {
      final Field field = myFieldManager.getField(fieldId);
      if (field != null) {
        fields.add(field);
      }
    }
  }

  private void getSupportedCustomFields(List<Field> fields) {
    for (CustomField field : myCustomFieldManager.getCustomFieldObjects()) {
      if (!isCFSupported(field)) continue;
      fields.add(field);
    }
  }

  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    String fieldName = getFieldName(parameters);
    summaryParameters.put("fieldName", fieldName);
  }

  /**
   * Returns the field's plain name, not the translated one getPresets uses, and null when the
   * parameter is absent or the id no longer resolves.
   */
  @Nullable
  private String getFieldName(@NotNull Map<String, Object> parameters) {
    String fieldId = StructureUtil.getSingleParameter(parameters, "fieldId");
    Field field = fieldId == null ? null : myFieldManager.getField(fieldId);
    return field == null ? null : field.getName();
  }

  /**
   * System project grouping, reading the project id from the issue and preloading it from the
   * "projid" index field.
   */
  private class ProjectFunction extends AbstractProjectFunction {
    public ProjectFunction() {
      super(JiraFunc.ISSUE_PROJECTID, new BasicReaders.PositiveLongValueReader("projid", 0L));
    }
  }

  /**
   * The reporter, creator and assignee groupings differ only in their empty folder, their issue
   * accessor and their index field and parser; all three produce user id strings with "" as the
   * empty value.
   */
  private class ReporterUserFunction extends SingleUserFunction {
    private ReporterUserFunction() {
      super(NO_REPORTER, JiraFunc.ISSUE_REPORTERID, new LaSingleValueReader<String>("issue_author", LuceneFunc.PARSE_REPORTERID, ""));
    }
  }

  private class CreatorUserFunction extends SingleUserFunction {
    private CreatorUserFunction() {
      super(NO_CREATOR, JiraFunc.ISSUE_CREATORID, new LaSingleValueReader<String>("issue_creator", LuceneFunc.PARSE_CREATORID, ""));
    }
  }

  private class AssigneeUserFunction extends SingleUserFunction {
    private AssigneeUserFunction() {
      super(UNASSIGNED, JiraFunc.ISSUE_ASSIGNEEID, new LaSingleValueReader<String>("issue_assignee", LuceneFunc.PARSE_ASSIGNEEID, ""));
    }
  }

  /**
   * Issue type, status, resolution and priority groupings read the constant's string id and list
   * groups in the order ConstantsManager returns its constants; resolution uses UNRESOLVED as its
   * empty folder.
   */
  private class IssueTypeFunction extends AbstractIssueConstantFunction<IssueType> {
    private IssueTypeFunction() {
      super(NO_ISSUE_TYPE, JiraFunc.ISSUE_ISSUETYPE, "type", "com.almworks.jira.structure:type-issuetype");
    }

    @Override
    protected Iterable<IssueType> getObjects() {
      return myConstantsManager.getAllIssueTypeObjects();
    }
  }

  private class StatusFunction extends AbstractIssueConstantFunction<Status> {
    private StatusFunction() {
      super(NO_STATUS, JiraFunc.ISSUE_STATUS, "status", "com.almworks.jira.structure:type-status");
    }

    @Override
    protected Iterable<Status> getObjects() {
      return myConstantsManager.getStatusObjects();
    }
  }

  private class ResolutionFunction extends AbstractIssueConstantFunction<Resolution> {
    private ResolutionFunction() {
      super(UNRESOLVED, JiraFunc.ISSUE_RESOLUTION, "resolution", "com.almworks.jira.structure:type-resolution");
    }

    @Override
    protected Iterable<Resolution> getObjects() {
      return myConstantsManager.getResolutionObjects();
    }
  }

  private class PriorityFunction extends AbstractIssueConstantFunction<Priority> {
    private PriorityFunction() {
      super(NO_PRIORITY, JiraFunc.ISSUE_PRIORITY, "priority", "com.almworks.jira.structure:type-priority");
    }

    @Override
    protected Iterable<Priority> getObjects() {
      return myConstantsManager.getPriorityObjects();
    }
  }

  /**
   * Affects versions and fix versions share VersionFunction, differing only in the empty folder,
   * the issue accessor and the index field, "version" or "fixfor".
   */
  private class AffectsVersionsFunction extends VersionFunction {
    public AffectsVersionsFunction() {
      super(NO_VERSION, JiraFunc.ISSUE_AFFECTED_VERSIONS, new LaLongListIndexReader("version", LuceneFunc.PARSE_LONG_POSITIVE, LongList.EMPTY));
    }
  }

  private class FixVersionsFunction extends VersionFunction {
    public FixVersionsFunction() {
      super(NO_FIX_VERSION, JiraFunc.ISSUE_FIX_VERSIONS, new LaLongListIndexReader("fixfor", LuceneFunc.PARSE_LONG_POSITIVE, LongList.EMPTY));
    }
  }

  /**
   * Base of every grouping function. V is the per-issue value, such as a project id, a list of
   * option ids, label strings or user ids, and it is kept in myCache under the issue id. getValue
   * derives V from an Issue, getGroups(V) maps it to group identities, and allGroups orders a set
   * of groups for createGroupRows.
   */
  abstract static class AbstractIssueFunction<V> extends BasicItemChangeFilter implements StructureGenerator.Grouper.GrouperFunction {
    protected final Set<ItemIdentity> myInapplicableGroup;
    protected final Set<ItemIdentity> myEmptyGroup;

    protected final IssueIndexReader<V> myReader;
    /**
     * Installed by setContext; getGroups dereferences it, so setContext must run before the first
     * getGroups call.
     */
    protected LongObjHppcOpenHashMap<V> myCache;

    protected AbstractIssueFunction(@NotNull ItemIdentity inapplicable, @NotNull ItemIdentity empty, @Nullable IssueIndexReader<V> reader) {
      // The change filter starts with an empty id set and an empty identity set, which recordItem
      // calls then fill.
      super(new LongOpenHashSet(), new HashSet<ItemIdentity>());
      // Both folders are held as singleton sets so that getGroups can return them directly as a
      // row's whole group set.
      myInapplicableGroup = Collections.singleton(inapplicable);
      myEmptyGroup = Collections.singleton(empty);
      myReader = reader;
    }

    protected AbstractIssueFunction(@NotNull ItemIdentity empty, @Nullable IssueIndexReader<V> reader) {
      this(NOT_AN_ISSUE, empty, reader);
    }

    @Override
    public final Set<ItemIdentity> getGroups(@NotNull StructureRow row) {
      if (!RowUtil.isVisibleIssue(row))
        return myInapplicableGroup;

      recordItem(row);

      final long issueId = row.getItemId().getLongId();
      // A cached value may come from the index preload in setContext or from an earlier getValue
      // call; either way, later rows for the same issue skip loading the Issue.
      V value = myCache.get(issueId);
      if (value == null) {
        Issue issue = row.getItem(Issue.class);
        if (issue == null)
          return myInapplicableGroup;
        value = getValue(issue);
        myCache.put(issueId, value);
      }
      final Set<ItemIdentity> groups = getGroups(value);
      if (groups == null || groups.isEmpty())
        return myEmptyGroup;

      return groups;
    }

    @NotNull
    protected abstract V getValue(@NotNull Issue issue);

    @Nullable
    protected abstract Set<ItemIdentity> getGroups(@NotNull V value);

    /**
     * Emits group rows in four bands: the groups allGroups could order, then the remaining groups
     * in incoming order, then the empty folder, then the inapplicable folder. Example: for labels
     * {b, NO_LABELS, A, NOT_AN_ISSUE} the result is A, b, NO_LABELS, NOT_AN_ISSUE. Copying into a
     * LinkedHashSet leaves the caller's set untouched and keeps a stable order for the leftover
     * band.
     */
    @Override
    public final void createGroupRows(Set<ItemIdentity> groups, @NotNull ItemListBuilder builder) {
      groups = new LinkedHashSet<ItemIdentity>(groups);
      boolean hasEmpty = groups.removeAll(myEmptyGroup);
      boolean hasInapplicable = groups.removeAll(myInapplicableGroup);

      List<ItemIdentity> ordered = allGroups(groups);
      for (ItemIdentity itemId : ordered) {
        recordItem(itemId);
        builder.nextRow(itemId);
      }
      // allGroups may leave out groups it cannot resolve, such as users the user manager does not
      // find or constants absent from ConstantsManager, so those groups are emitted here instead
      // of being lost.
      Set<ItemIdentity> missing = new LinkedHashSet<ItemIdentity>(groups);
      missing.removeAll(ordered);
      for (ItemIdentity itemId : missing) {
        recordItem(itemId);
        builder.nextRow(itemId);
      }

      // Unlike real groups, the two folders are emitted without being recorded.
      if (hasEmpty) {
        builder.nextRow(myEmptyGroup.iterator().next());
      }
      if (hasInapplicable) {
        builder.nextRow(myInapplicableGroup.iterator().next());
      }
    }

    protected abstract List<ItemIdentity> allGroups(@NotNull Set<ItemIdentity> groups);

    /**
     * Gets the issue value cache for this context through GeneratorImplUtil. When both an index
     * reader and a Lucene helper are present, it batch-reads values for the visible issues among
     * the forest roots that are not cached yet. Only roots are scanned, and deeper rows fall back
     * to getValue inside getGroups. The id set is created lazily and sized to the root count, so a
     * forest with no uncached visible root issue triggers no index read.
     */
    public void setContext(StructureGenerator.GenerationContext context, StructureLuceneHelper luceneHelper) {
      myCache = GeneratorImplUtil.getIssueCache(context, null);

      if (myReader != null && luceneHelper != null) {
        final ItemForest forest = context.previewForest();
        final LongArray roots = forest.getForest().getRoots();
        LongOpenHashSet issues = null;
        for (LongIterator it : roots) {
          final StructureRow row = forest.getRow(it.value());
          if (RowUtil.isVisibleIssue(row) && !myCache.containsKey(row.getItemId().getLongId())) {
            if (issues == null) {
              issues = LongOpenHashSet.createForAdd(roots.size());
            }
            issues.add(row.getItemId().getLongId());
          }
        }
        if (issues != null) {
          myReader.readIssues(issues, luceneHelper);
          // The reader's values are merged into the same cache that getGroups consults; entries
          // for issues that were not read stay as they were.
          myCache.putAll(myReader.getValues());
        }
      }
    }
  }

  /**
   * Single-valued grouping: an issue lands in exactly one group, so every group, folders included,
   * is exclusive.
   */
  abstract static class AbstractIssueSingleFunction<V> extends AbstractIssueFunction<V> {
    public AbstractIssueSingleFunction(@NotNull ItemIdentity empty, @Nullable IssueIndexReader<V> reader) {
      super(empty, reader);
    }

    @Override
    public final boolean isExclusiveGroup(@NotNull ItemIdentity group) {
      return true;
    }
  }

  /**
   * Multi-valued grouping: an issue may appear under several groups at once, so only the
   * not-an-issue folder is reported as exclusive.
   */
  abstract static class AbstractIssueMultiFunction<V> extends AbstractIssueFunction<V> {
    public AbstractIssueMultiFunction(@NotNull ItemIdentity empty, @Nullable IssueIndexReader<V> reader) {
      super(empty, reader);
    }

    @Override
    public boolean isExclusiveGroup(@NotNull ItemIdentity group) {
      return myInapplicableGroup.contains(group);
    }
  }

  /**
   * Groups issues by one option id, with 0 standing for no option. Only a positive id becomes an
   * option group, so 0 sends the issue to the empty folder. Groups are ordered by resolving each
   * identity to an Option through the item resolver and applying the comparator the subclass
   * supplies.
   */
  private abstract class AbstractSelectFunction extends AbstractIssueSingleFunction<Long> {
    private final La<Issue, Long> myOptionExtractor;
    private final Comparator<Option> myOptionComparator;

    protected AbstractSelectFunction(@NotNull ItemIdentity empty, La<Issue, Option> optionExtractor, IssueIndexReader<Long> reader, Comparator<Option> optionComparator) {
      super(empty, reader);
      // The option extractor is chained with JiraFunc.OPTION_ID, so getValue works with an id
      // rather than an Option.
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
      return value > 0 ? Collections.singleton(CoreIdentities.option(value)) : null;
    }

    @Override
    protected List<ItemIdentity> allGroups(@NotNull Set<ItemIdentity> groups) {
      La<ItemIdentity, Option> transformer = new La<ItemIdentity, Option>() {
        @Override
        public Option la(ItemIdentity argument) {
          return myItemResolver.resolveItem(argument, Option.class);
        }
      };
      return Util.orderByTransformer(groups, transformer, myOptionComparator);
    }
  }

  /**
   * Plain select fields order options by sequence, while CascadingSelectFunction below uses the
   * parent-then-child order.
   */
  private class SelectFunction extends AbstractSelectFunction {
    protected SelectFunction(@NotNull ItemIdentity empty, La<Issue, Option> optionExtractor, IssueIndexReader<Long> reader) {
      super(empty, optionExtractor, reader, OPTION_COMPARATOR);
    }
  }

  private class CascadingSelectFunction extends AbstractSelectFunction {
    protected CascadingSelectFunction(@NotNull ItemIdentity empty, La<Issue, Option> optionExtractor, IssueIndexReader<Long> reader) {
      super(empty, optionExtractor, reader, CASCADING_OPTION_COMPARATOR);
    }
  }

  /**
   * Serves both the system project field and project picker custom fields. A non-positive id goes
   * to NO_PROJECT, and project groups are sorted by name case-insensitively with unnamed projects
   * last.
   */
  private class AbstractProjectFunction extends AbstractIssueSingleFunction<Long> {
    private final La<Issue, Long> myProjectIdExtractor;

    public AbstractProjectFunction(La<Issue, Long> projectIdExtractor, IssueIndexReader<Long> reader) {
      super(NO_PROJECT, reader);
      myProjectIdExtractor = projectIdExtractor;
    }

    @NotNull
    @Override
    protected Long getValue(@NotNull Issue issue) {
      return StructureUtil.nnv(myProjectIdExtractor.la(issue), 0L);
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull Long value) {
      return value > 0 ? Collections.singleton(CoreIdentities.project(value)) : null;
    }

    @Override
    protected List<ItemIdentity> allGroups(@NotNull Set<ItemIdentity> groups) {
      La<ItemIdentity, Project> transformer = new La<ItemIdentity, Project>() {
        @Override
        public Project la(ItemIdentity argument) {
          return myItemResolver.resolveItem(argument, Project.class);
        }
      };
      return Util.orderByTransformer(groups, transformer, PROJECT_BY_NAME);
    }
  }

  /**
   * The value is the list of version ids from the accessor. An empty list makes longIds return
   * null, which sends the issue to the empty folder, and groups are ordered with
   * VersionComparator.
   */
  private class VersionFunction extends AbstractIssueMultiFunction<LongList> {
    private final La<Issue, Collection<Version>> myExtractor;

    protected VersionFunction(ItemIdentity empty, La<Issue, Collection<Version>> extractor, IssueIndexReader<LongList> reader) {
      super(empty, reader);
      myExtractor = extractor;
    }

    @NotNull
    @Override
    protected LongList getValue(@NotNull Issue issue) {
      return La.longList(myExtractor.la(issue), JiraFunc.PROJECTCONSTANT_ID);
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull LongList value) {
      return longIds("com.almworks.jira.structure:type-version", value);
    }

    @Override
    protected List<ItemIdentity> allGroups(@NotNull Set<ItemIdentity> groups) {
      La<ItemIdentity, Version> transformer = new La<ItemIdentity, Version>() {
        @Override
        public Version la(ItemIdentity argument) {
          return myItemResolver.resolveItem(argument, Version.class);
        }
      };
      return Util.orderByTransformer(groups, transformer, VERSION_COMPARATOR);
    }


  }

  /**
   * The value is the list of selected option ids; each becomes a group of the custom field option
   * item type, and groups follow option sequence.
   */
  private class MultiSelectFunction extends AbstractIssueMultiFunction<LongList> {
    final La<Issue, Collection<Option>> myMultiSelectExtractor;

    public MultiSelectFunction(@NotNull ItemIdentity empty, La<Issue, Collection<Option>> multiSelectExtractor, IssueIndexReader<LongList> reader) {
      super(empty, reader);
      this.myMultiSelectExtractor = multiSelectExtractor;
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
    protected List<ItemIdentity> allGroups(@NotNull Set<ItemIdentity> groups) {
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
   * The value is the list of group names. Groups are sorted by their string ids case-insensitively
   * without resolving them, so this ordering never drops a group.
   */
  private class MultiGroupFunction extends AbstractIssueMultiFunction<List<String>> {
    final La<Issue, Collection<Group>> myMultiGroupExtractor;

    public MultiGroupFunction(@NotNull ItemIdentity empty, La<Issue, Collection<Group>> multiGroupExtractor, IssueIndexReader<List<String>> reader) {
      super(empty, reader);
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
    protected List<ItemIdentity> allGroups(@NotNull Set<ItemIdentity> groups) {
      List<ItemIdentity> result = new ArrayList<ItemIdentity>();
      result.addAll(groups);
      Collections.sort(result, StructureFunc.ITEM_STRING_ID.comparator(String.CASE_INSENSITIVE_ORDER));
      return result;
    }
  }

  /**
   * Reads components directly from the issue and preloads them from the "component" index field.
   * The function also serves as the comparator for its own groups in allGroups.
   */
  private class ProjectComponentFunction extends AbstractIssueMultiFunction<LongList> implements Comparator<ProjectComponent> {
    public ProjectComponentFunction() {
      super(NO_COMPONENTS, new LaLongListIndexReader("component", LuceneFunc.PARSE_LONG_POSITIVE, LongList.EMPTY));
    }

    @NotNull
    @Override
    protected LongList getValue(@NotNull Issue issue) {
      return La.longList(issue.getComponentObjects(), JiraFunc.PROJECTCONSTANT_ID);
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull LongList value) {
      return longIds("com.almworks.jira.structure:type-project-component", value);
    }

    @Override
    protected List<ItemIdentity> allGroups(@NotNull Set<ItemIdentity> groups) {
      La<ItemIdentity, ProjectComponent> transformer = new La<ItemIdentity, ProjectComponent>() {
        @Override
        public ProjectComponent la(ItemIdentity argument) {
          ProjectComponent component;
          try {
            component = myProjectComponentManager.find(argument.getLongId());
          } catch (EntityNotFoundException ignore) {
            component = null;
          }
          return component;
        }
      };
      return Util.orderByTransformer(groups, transformer, this);
    }

    /**
     * Orders by project name, then by component name, with null components last. The project
     * lookup is skipped when both components belong to the same project. Example: "UI" of project
     * Beta and "API" of project Alpha sort API first because Alpha precedes Beta, whatever the
     * component names.
     */
    @Override
    public int compare(ProjectComponent o1, ProjectComponent o2) {
      if (o1 == o2) return 0;
      if (o1 == null) return 1;
      if (o2 == null) return -1;
      if (!Util.equals(o1.getProjectId(), o2.getProjectId())) {
        Project p1 = myProjectManager.getProjectObj(o1.getProjectId());
        Project p2 = myProjectManager.getProjectObj(o2.getProjectId());
        int cmp = PROJECT_BY_NAME.compare(p1, p2);
        if (cmp != 0) return cmp;
      }
      return PROJECTCONSTANT_BY_NAME.compare(o1, o2);
    }
  }

  /**
   * The value is the constant's string id, "" when the issue has none, which getGroups sends to
   * the empty folder. A null indexFieldName means no index reader is built, so every value would
   * come from getValue; all subclasses shown pass a field name.
   */
  private abstract class AbstractIssueConstantFunction<T extends IssueConstant> extends AbstractIssueSingleFunction<String> {
    private final La<Issue, String> myExtractor;
    private final String myItemType;

    private AbstractIssueConstantFunction(@NotNull ItemIdentity empty, @NotNull La<Issue, T> extractor, @Nullable String indexFieldName, @NotNull String itemType) {
      super(empty, indexFieldName == null ? null : new LaSingleValueReader<String>(indexFieldName, LuceneFunc.PARSE_ISSUECONSTANTID, ""));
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

    protected abstract Iterable<T> getObjects();

    /**
     * Walks getObjects in its own order and keeps the constants present in groups, so the order
     * follows ConstantsManager; ids it does not know are left out here and emitted afterwards by
     * createGroupRows.
     */
    @Override
    protected List<ItemIdentity> allGroups(@NotNull Set<ItemIdentity> groups) {
      List<ItemIdentity> result = new ArrayList<ItemIdentity>();
      for (T object : getObjects()) {
        final ItemIdentity itemId = ItemIdentity.stringId(myItemType, object.getId());
        if (groups.contains(itemId)) {
          result.add(itemId);
        }
      }
      return result;
    }
  }

  /**
   * One user id string per issue; "" means no user and sends the issue to the empty folder given
   * by the subclass, such as UNASSIGNED for assignee.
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
   * Every group is reported as non-exclusive, including the not-an-issue folder.
   */
  private class MultiUserFunction extends AbstractUserFunction<List<String>> {
    final La<Issue, List<String>> myMultiUserExtractor;

    public MultiUserFunction(@NotNull ItemIdentity empty, La<Issue, List<String>> multiUserExtractor, IssueIndexReader<List<String>> reader) {
      super(empty, reader);
      this.myMultiUserExtractor = multiUserExtractor;
    }

    @NotNull
    @Override
    protected List<String> getValue(@NotNull Issue issue) {
      // The accessor's list is used and cached as it is. getGroups passes it to stringIds, which
      // calls isEmpty on it, so the accessor has to return a list rather than null.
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
   * allGroups resolves only string-id identities of the user item type, by key through the user
   * manager, and skips users it does not find. The found users are sorted by display name with a
   * case-sensitive compareTo and turned back into identities from each user's key. Identities it
   * skipped still appear later through the leftover band of createGroupRows.
   */
  private abstract class AbstractUserFunction <V> extends AbstractIssueFunction<V> {
    protected AbstractUserFunction(@NotNull ItemIdentity empty, IssueIndexReader<V> reader) {
      super(empty, reader);
    }

    @Override
    protected List<ItemIdentity> allGroups(@NotNull Set<ItemIdentity> groups) {
      List<ApplicationUser> users = new ArrayList<ApplicationUser>(groups.size());
      for (ItemIdentity ii : groups) {
        if ("com.almworks.jira.structure:type-user".equals(ii.getItemType()) && ii.isStringId()) {
          final ApplicationUser u = myHelper.getUserManager().getUserByKey(ii.getStringId());
          if (u != null) {
            users.add(u);
          }
        }
      }
      Collections.sort(users, new Comparator<ApplicationUser>() {
        @Override
        public int compare(ApplicationUser o1, ApplicationUser o2) {
          return StructureUtil.nn(o1.getDisplayName()).compareTo(StructureUtil.nn(o2.getDisplayName()));
        }
      });

      List<ItemIdentity> result = new ArrayList<ItemIdentity>(users.size());
      for (ApplicationUser user : users) {
        result.add(ItemIdentity.stringId("com.almworks.jira.structure:type-user", user.getKey()));
      }
      return result;
    }
  }

  /**
   * System labels grouping, preloaded from the "labels" index field.
   */
  private class LabelsFunction extends AbstractLabelsFunction {
    public LabelsFunction() {
      super(JiraFunc.ISSUE_LABELS, new BasicReaders.MultiStringValueReader("labels", Collections.<String>emptyList()));
    }
  }

  /**
   * Shared by system labels and labels custom fields: the value is the list of label strings, each
   * label is a group, and groups are sorted case-insensitively by their string id without any
   * lookup.
   */
  private class AbstractLabelsFunction extends AbstractIssueMultiFunction<List<String>> {
    private final La<Issue, Set<Label>> myLabelsExtractor;

    public AbstractLabelsFunction(La<Issue, Set<Label>> labelsExtractor, IssueIndexReader<List<String>> reader) {
      super(NO_LABELS, reader);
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
    protected List<ItemIdentity> allGroups(@NotNull Set<ItemIdentity> groups) {
      List<ItemIdentity> itemIds = new ArrayList<ItemIdentity>(groups);
      Collections.sort(itemIds, StructureFunc.ITEM_STRING_ID.comparator(String.CASE_INSENSITIVE_ORDER));
      return itemIds;
    }
  }


  /**
   * Returns null for an empty id list so that getGroups falls back to the empty folder; otherwise
   * it returns one identity of the given type per id.
   */
  @Nullable
  protected static Set<ItemIdentity> longIds(@NotNull String itemType, @NotNull LongList ids) {
    return ids.isEmpty() ? null : ItemIdentitySet.of(itemType, ids);
  }

  @Nullable
  protected static Set<ItemIdentity> stringIds(@NotNull String itemType, @NotNull Collection<String> ids) {
    return ids.isEmpty() ? null : ItemIdentitySet.of(itemType, ids);
  }

  /**
   * Joins the general error messages and the per-field error values of a Jira ErrorCollection into
   * one comma-separated text for context.block.
   */
  private static String asErrorMessage(ErrorCollection errors) {
    return StringUtils.join(CollectionUtils.union(errors.getErrorMessages(), errors.getErrors().values()), ", ");
  }

  /**
   * Drop handling for components and versions. The extractor reads the issue's current constants,
   * and each effect carries a function that computes the final id array only when it is applied.
   */
  private abstract static class ProjectConstantsMover<T extends ProjectConstant> extends AbstractIssueMover<T> {
    private final La<? super Issue, ? extends Collection<? extends ProjectConstant>> myExtractor;

    public ProjectConstantsMover(ItemIdentity emptyGroup, Class<T> groupClass,
      La<? super Issue, ? extends Collection<? extends ProjectConstant>> extractor)
    {
      super(emptyGroup, groupClass);
      myExtractor = extractor;
    }

    /**
     * moveGroupedItem calls this only for preview issues. Real issues get the same project check
     * later, when ProjectConstantsEffect applies.
     */
    @Override
    protected boolean validateValue(@NotNull Issue issue, @NotNull T value, @NotNull StructureGenerator.HandlingContext context) {
      if (!Util.equals(value.getProjectId(), issue.getProjectId())) {
        context.block(StructureUtil.getTextInCurrentUserLocale(
          (value instanceof Version ? "s.ext.gen.grouper.issuefield.block.version-project" : "s.ext.gen.grouper.issuefield.block.component-project"),
          value.getName(), issue.getKey()
        ));
        return false;
      }

      return true;
    }

    /**
     * Dropping on the empty folder sets an empty list, and the inverse restores the ids read at
     * this point. Otherwise a remove-from/add-to change is paired with its reverse. Example:
     * components {10, 20} dragged from 10 to 30 become {20, 30}, and the inverse then removes 30
     * and adds 10, giving {20, 10}.
     */
    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable T from, @Nullable T to, @NotNull StructureGenerator.HandlingContext context) {
      if (clear) {
        context.effect(
          createEffect(issue.getId(), setFunction(Collections.<ProjectConstant>emptySet())),
          createEffect(issue.getId(), setFunction(myExtractor.la(issue))));
      } else {
        context.effect(
          createEffect(issue.getId(), changeFunction(from, to)),
          createEffect(issue.getId(), changeFunction(to, from))
        );
      }
    }

    /**
     * The id collection is built now and ignores the issue passed at apply time. A linked hash set
     * drops duplicates and keeps the input order.
     */
    private La<Issue, Long[]> setFunction(Collection<? extends ProjectConstant> values) {
      final Collection<Long> ids = JiraFunc.PROJECTCONSTANT_ID.linkedHashSet(values);
      return La.constant(ids.toArray(new Long[ids.size()]));
    }

    /**
     * The returned function re-reads the issue's constants when applied, so other constants on the
     * issue are kept even if they changed after the drop. A null from or to skips that step, as
     * when dragging out of the empty folder or into a target that does not resolve.
     */
    private La<Issue, Long[]> changeFunction(@Nullable ProjectConstant remove, @Nullable ProjectConstant add) {
      final Long removeId = JiraFunc.PROJECTCONSTANT_ID.la(remove);
      final Long addId = JiraFunc.PROJECTCONSTANT_ID.la(add);

      return new La<Issue, Long[]>() {
        @Override
        public Long[] la(Issue argument) {
          final Collection<Long> ids = JiraFunc.PROJECTCONSTANT_ID.linkedHashSet(myExtractor.la(argument));
          if (removeId != null)
            ids.remove(removeId);
          if (addId != null)
            ids.add(addId);
          return ids.toArray(new Long[ids.size()]);
        }
      };
    }

    /**
     * Subclasses supply the item type, the message keys and the IssueInputParameters setter for
     * their field.
     */
    protected abstract UpdateEffect createEffect(long issueId, La<Issue, Long[]> valueFunction);
  }

  private class ProjectComponentsMover extends ProjectConstantsMover<ProjectComponent> {
    public ProjectComponentsMover() {
      super(NO_COMPONENTS, ProjectComponent.class, JiraFunc.ISSUE_COMPONENTS);
    }

    @Override
    protected UpdateEffect createEffect(long issueId, La<Issue, Long[]> valueFunction) {
      return new ProjectConstantsEffect(issueId, valueFunction, "com.almworks.jira.structure:type-project-component",
        "s.ext.gen.grouper.issuefield.block.no-component", "s.ext.gen.grouper.issuefield.block.component-project",
        "s.ext.gen.grouper.issuefield.effect.components")
      {
        @Override
        void updateIssueParameters(@NotNull IssueInputParameters iip, @NotNull Long[] ids) {
          iip.setComponentIds(ids);
        }
      };
    }
  }

  private class AffectsVersionsMover extends ProjectConstantsMover<Version> {
    public AffectsVersionsMover() {
      super(NO_VERSION, Version.class, JiraFunc.ISSUE_AFFECTED_VERSIONS);
    }

    @Override
    protected UpdateEffect createEffect(long issueId, La<Issue, Long[]> valueFunction) {
      return new ProjectConstantsEffect(issueId, valueFunction, "com.almworks.jira.structure:type-version", "s.ext.gen.grouper.issuefield.block.no-version", "s.ext.gen.grouper.issuefield.block.version-project", "s.ext.gen.grouper.issuefield.effect.versions") {
        @Override
        void updateIssueParameters(@NotNull IssueInputParameters iip, @NotNull Long[] ids) {
          iip.setAffectedVersionIds(ids);
        }
      };
    }
  }

  private class FixVersionsMover extends ProjectConstantsMover<Version> {
    public FixVersionsMover() {
      super(NO_FIX_VERSION, Version.class, JiraFunc.ISSUE_FIX_VERSIONS);
    }

    @Override
    protected UpdateEffect createEffect(long issueId, La<Issue, Long[]> valueFunction) {
      return new ProjectConstantsEffect(issueId, valueFunction, "com.almworks.jira.structure:type-version", "s.ext.gen.grouper.issuefield.block.no-version", "s.ext.gen.grouper.issuefield.block.version-project", "s.ext.gen.grouper.issuefield.effect.fixVersions") {
        @Override
        void updateIssueParameters(@NotNull IssueInputParameters iip, @NotNull Long[] ids) {
          iip.setFixVersionIds(ids);
        }
      };
    }
  }

  /**
   * Ignores clear and from and always sets the target priority id. The inverse restores the
   * priority the issue has at the moment of the drop.
   */
  private class PriorityMover extends AbstractIssueMover<Priority> {
    public PriorityMover() {
      super(NO_PRIORITY, Priority.class);
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable Priority from, @Nullable Priority to, @NotNull StructureGenerator.HandlingContext context) {
      context.effect(
        new SetPriorityEffect(issue.getId(), JiraFunc.ISSUECONSTANT_ID.la(to)),
        new SetPriorityEffect(issue.getId(), JiraFunc.ISSUECONSTANT_ID.la(issue.getPriorityObject()))
      );
    }
  }

  /**
   * The explanation names the issue; the priority id is written through IssueInputParameters and
   * checked by IssueService validation in UpdateIssueEffect.
   */
  private class SetPriorityEffect extends UpdateIssueEffect {
    private final String myPriorityId;

    public SetPriorityEffect(long issueId, String priorityId) {
      super(issueId);
      myPriorityId = priorityId;
    }

    @Override
    protected String updateIssueParameters(@NotNull Issue issue, @NotNull IssueInputParameters iip, @NotNull StructureGenerator.EffectContext context) {
      iip.setPriorityId(myPriorityId);
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.effect.priority", issue.getKey());
    }
  }

  /**
   * Applies an id array computed when the effect runs. Each id must resolve to a constant of the
   * configured item type and belong to the issue's project; otherwise the effect blocks and
   * returns null, which stops UpdateIssueEffect.apply before validation. An empty array passes the
   * loop unchanged and clears the field.
   */
  private abstract class ProjectConstantsEffect extends UpdateIssueEffect {
    @NotNull
    private final La<Issue, Long[]> myValueFunction;
    @NotNull
    private final String myItemType;
    @NotNull
    private final String myNoConstantI18nKey;
    @NotNull
    private final String myWrongProjectI18nKey;
    @NotNull
    private final String myEffectI18nKey;

    public ProjectConstantsEffect(long issueId, @NotNull La<Issue, Long[]> valueFunction, @NotNull String itemType,
      @NotNull String noConstantI18nKey, @NotNull String wrongProjectI18nKey, @NotNull String effectI18nKey)
    {
      super(issueId);
      myValueFunction = valueFunction;
      myItemType = itemType;
      myNoConstantI18nKey = noConstantI18nKey;
      myWrongProjectI18nKey = wrongProjectI18nKey;
      myEffectI18nKey = effectI18nKey;
    }

    @Override
    protected String updateIssueParameters(@NotNull Issue issue, @NotNull IssueInputParameters iip, @NotNull StructureGenerator.EffectContext context) {
      final Long[] ids = myValueFunction.la(issue);
      assert ids != null;
      for (Long id : ids) {
        ProjectConstant constant = null;
        // A null id inside the array is treated like a constant that does not resolve and blocks
        // with the no-constant message.
        if (id != null) {
          constant = myItemResolver.resolveItem(ItemIdentity.longId(myItemType, id), ProjectConstant.class);
        }
        if (constant == null) {
          context.block(StructureUtil.getTextInCurrentUserLocale(myNoConstantI18nKey));
          return null;
        } else if (!Util.equals(issue.getProjectId(), constant.getProjectId())) {
          context.block(StructureUtil.getTextInCurrentUserLocale(myWrongProjectI18nKey, constant.getName(), issue.getKey()));
          return null;
        }
      }
      updateIssueParameters(iip, ids);
      return StructureUtil.getTextInCurrentUserLocale(myEffectI18nKey, issue.getKey());
    }

    abstract void updateIssueParameters(@NotNull IssueInputParameters iip, @NotNull Long[] ids);
  }

  /**
   * Handles three cases. Dropping on the empty folder clears every label. With the "Override"
   * parameter and a target label, all labels are replaced by that one label. Otherwise the from
   * label is removed and the to label added. The first two cases capture the current labels for
   * their inverse, and the third uses the reverse change.
   */
  private class LabelsMover extends AbstractIssueMover<Label> {
    public LabelsMover() {
      super(NO_LABELS, Label.class);
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable Label from, @Nullable Label to, @NotNull StructureGenerator.HandlingContext context) {
      UpdateEffect effect;
      UpdateEffect inverse;

      if (clear) {
        effect = new SetLabelsEffect(issue.getId(), Collections.<String>emptySet());
        inverse = new SetLabelsEffect(issue.getId(), JiraFunc.LABEL_LABEL.linkedHashSet(issue.getLabels()));
      } else if (to != null && StructureUtil.getSingleParameterBoolean(context.parameters(), "Override")) {
        effect = new SetLabelsEffect(issue.getId(), Collections.singleton(to.getLabel()));
        inverse = new SetLabelsEffect(issue.getId(), JiraFunc.LABEL_LABEL.linkedHashSet(issue.getLabels()));
      } else {
        effect = new ChangeLabelsEffect(issue.getId(), JiraFunc.LABEL_LABEL.la(from), JiraFunc.LABEL_LABEL.la(to));
        inverse = new ChangeLabelsEffect(issue.getId(), JiraFunc.LABEL_LABEL.la(to), JiraFunc.LABEL_LABEL.la(from));
      }
      context.effect(effect, inverse);
    }
  }

  /**
   * Computes the full target label set, validates it through LabelService as the current user, and
   * on success registers the write as a deferred runnable with its explanation; an invalid result
   * blocks with the joined errors.
   */
  private abstract class LabelsEffect extends IssueEffect {
    public LabelsEffect(long issueId) {
      super(issueId);
    }

    @Override
    protected void apply(@NotNull Issue issue, @NotNull StructureGenerator.EffectContext context) {
      final Set<String> labels = getLabels(issue);
      final UserCompat user = UserCompat.from(StructureAuth.getUser());
      LabelService.SetLabelValidationResult vr = myLabelService.validateSetLabels(user, myIssueId, labels);
      if (!vr.isValid()) {
        context.block(asErrorMessage(vr.getErrorCollection()));
        return;
      }

      String explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.effect.labels", issue.getKey());
      context.effect(explanation, new StructureRunnable() {
        @Override
        public void run() throws StructureException {
          myLabelService.setLabels(user, vr, true, true);
        }
      });
    }

    @NotNull
    protected abstract Set<String> getLabels(@NotNull Issue issue);
  }

  /**
   * Writes a label set fixed when the effect was built, whatever labels the issue has by the time
   * it applies.
   */
  private class SetLabelsEffect extends LabelsEffect {
    @NotNull
    private final Set<String> myLabels;

    public SetLabelsEffect(long issueId, @NotNull Set<String> labels) {
      super(issueId);
      myLabels = labels;
    }

    @NotNull
    @Override
    protected Set<String> getLabels(@NotNull Issue issue) {
      return myLabels;
    }
  }

  /**
   * Reads the issue's labels when applied, so labels added in the meantime survive. Example:
   * labels {a, b} with remove a and add c become {b, c}; a null on either side skips that step.
   */
  private class ChangeLabelsEffect extends LabelsEffect {
    private final String myRemove;
    private final String myAdd;

    public ChangeLabelsEffect(long issueId, String remove, String add) {
      super(issueId);
      myRemove = remove;
      myAdd = add;
    }

    @NotNull
    @Override
    protected Set<String> getLabels(@NotNull Issue issue) {
      final Set<String> labels = JiraFunc.LABEL_LABEL.linkedHashSet(issue.getLabels());
      if (myRemove != null)
        labels.remove(myRemove);
      if (myAdd != null)
        labels.add(myAdd);
      return labels;
    }
  }

  /**
   * The IssueInputParameters keep values that are not provided, so only what updateIssueParameters
   * sets is changed. A null explanation means the subclass has already blocked, and nothing else
   * happens. After that come IssueService validation, the validateResult hook, and a deferred
   * update run as the current user.
   */
  private abstract class UpdateIssueEffect extends IssueEffect {
    public UpdateIssueEffect(long issueId) {
      super(issueId);
    }

    @Override
    protected void apply(@NotNull Issue issue, @NotNull StructureGenerator.EffectContext context) {
      final IssueInputParameters iip = myIssueService.newIssueInputParameters();
      iip.setRetainExistingValuesWhenParameterNotProvided(true);
      String explanation = updateIssueParameters(issue, iip, context);
      if (explanation == null)
        return;

      final UserCompat user = UserCompat.from(StructureAuth.getUser());
      final IssueService.UpdateValidationResult vr = myIssueService.validateUpdate(user, myIssueId, iip);
      if (!vr.isValid()) {
        context.block(asErrorMessage(vr.getErrorCollection()));
        return;
      }

      if (validateResult(vr, context)) {
        context.effect(explanation, new StructureRunnable() {
          @Override
          public void run() throws StructureException {
            myIssueService.update(user, vr);
          }
        });
      }
    }

    protected abstract String updateIssueParameters(@NotNull Issue issue, @NotNull IssueInputParameters iip, @NotNull StructureGenerator.EffectContext context);

    /**
     * Accepts every validated update by default; CustomFieldEffect overrides it to require a value
     * for its field.
     */
    protected boolean validateResult(@NotNull IssueService.UpdateValidationResult vr, @NotNull StructureGenerator.EffectContext context) {
      return true;
    }
  }

  /**
   * Stores only the issue id and resolves the issue when applied, blocking if it no longer
   * resolves, so an effect built earlier works on the issue's state at apply time.
   */
  abstract class IssueEffect implements UpdateEffect {
    protected final long myIssueId;

    public IssueEffect(long issueId) {
      myIssueId = issueId;
    }

    @Override
    public void apply(StructureGenerator.EffectContext context) {
      Issue issue = myItemResolver.resolveItem(CoreIdentities.issue(myIssueId), Issue.class);
      if (issue == null) {
        context.block("s.ext.gen.block.no-issue");
        return;
      }

      apply(issue, context);
    }

    protected abstract void apply(@NotNull Issue issue, @NotNull StructureGenerator.EffectContext context);
  }

  /**
   * Assigns the issue to the target user by name; the inverse reassigns the assignee the issue has
   * at the moment of the drop.
   */
  private class AssigneeMover extends AbstractIssueMover<ApplicationUser> {
    public AssigneeMover() {
      super(UNASSIGNED, ApplicationUser.class);
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable ApplicationUser from, @Nullable ApplicationUser to, @NotNull StructureGenerator.HandlingContext context) {
      context.effect(
        new AssignEffect(issue.getId(), StructureUtil.getUserName(to)),
        new AssignEffect(issue.getId(), StructureUtil.getUserName(issue.getAssignee())));
    }
  }

  /**
   * Goes through IssueService's assign validation and assign call rather than a field update, with
   * the same block-or-defer handling as the other effects.
   */
  private class AssignEffect extends IssueEffect {
    private final String myAssigneeUserName;

    public AssignEffect(long issueId, String assigneeUserName) {
      super(issueId);
      myAssigneeUserName = assigneeUserName;
    }

    @Override
    public void apply(@NotNull Issue issue, @NotNull StructureGenerator.EffectContext context) {
      final UserCompat user = UserCompat.from(StructureAuth.getUser());
      IssueService.AssignValidationResult vr = myIssueService.validateAssign(user, myIssueId, myAssigneeUserName);
      if (!vr.isValid()) {
        context.block(asErrorMessage(vr.getErrorCollection()));
        return;
      }

      String explanation = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.effect.reassign", issue.getKey());
      context.effect(explanation, new StructureRunnable() {
        @Override
        public void run() throws StructureException {
          myIssueService.assign(user, vr);
        }
      });
    }
  }

  /**
   * Sets the reporter to the target user, and the inverse restores the reporter the issue has at
   * the moment of the drop.
   */
  private class ReporterMover extends AbstractIssueMover<ApplicationUser> {
    public ReporterMover() {
      super(NO_REPORTER, ApplicationUser.class);
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable ApplicationUser from, @Nullable ApplicationUser to, @NotNull StructureGenerator.HandlingContext context) {
      context.effect(
        new SetReporterEffect(issue.getId(), StructureUtil.getUserName(to)),
        new SetReporterEffect(issue.getId(), StructureUtil.getUserName(issue.getReporter())));
    }
  }

  /**
   * The value stored in myReporterKey comes from StructureUtil.getUserName in ReporterMover and is
   * written through setReporterId.
   */
  private class SetReporterEffect extends UpdateIssueEffect {
    private final String myReporterKey;

    public SetReporterEffect(long issueId, String reporterKey) {
      super(issueId);
      myReporterKey = reporterKey;
    }

    @Override
    protected String updateIssueParameters(@NotNull Issue issue, @NotNull IssueInputParameters iip, @NotNull StructureGenerator.EffectContext context) {
      iip.setReporterId(myReporterKey);
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.effect.reporter", issue.getKey());
    }
  }

  /**
   * Shared drop handling for every mover. G is the class that group rows resolve to, and the item
   * ids of the empty folder and of NOT_AN_ISSUE are compared with row item ids to recognise folder
   * rows.
   */
  abstract static class AbstractIssueMover <G> implements UpdateHandlingGenerator.Grouper.GrouperUpdateHandler {
    @NotNull
    private final ItemIdentity myInapplicableGroup = NOT_AN_ISSUE;
    @NotNull
    private final ItemIdentity myEmptyGroup;
    @NotNull
    private final Class<G> myGroupClass;

    protected AbstractIssueMover(@NotNull ItemIdentity emptyGroup, @NotNull Class<G> groupClass) {
      myEmptyGroup = emptyGroup;
      myGroupClass = groupClass;
    }

    /**
     * Rejects moving a folder or placing a group right after one, then requires the moved row and
     * at least one of its new neighbours to resolve to G before delegating. No mover here
     * overrides the delegate, so every request that passes these checks still ends in a
     * reorder-not-supported block.
     */
    @Override
    public final void reorderGroup(@NotNull StructureRow group, @NotNull StructurePosition from, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context) {
      final StructureRow afterRow = to.getAfter();
      final StructureRow beforeRow = to.getBefore();

      if (myEmptyGroup.equals(group.getItemId())) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.invalid-order"));
        return;
      }
      if (myInapplicableGroup.equals(group.getItemId())) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.invalid-order"));
        return;
      }

      if (myEmptyGroup.equals(afterRow.getItemId())) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.invalid-order"));
        return;
      }
      if (myInapplicableGroup.equals(afterRow.getItemId())) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.invalid-order"));
        return;
      }

      final G moved = group.getItem(myGroupClass);
      if (moved == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.invalid-group"));
        return;
      }
      final G after = afterRow.getItem(myGroupClass);
      final G before = beforeRow.getItem(myGroupClass);
      if (after == null && before == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.invalid-group"));
        return;
      }

      final G fromAfter = from.getAfter().getItem(myGroupClass);
      final G fromBefore = from.getBefore().getItem(myGroupClass);

      reorderGroup(group.getRowId(), moved, after, before, fromAfter, fromBefore, context);
    }

    protected void reorderGroup(long rowId, @NotNull G group, @Nullable G after, @Nullable G before,
      @Nullable G fromAfter, @Nullable G fromBefore, StructureGenerator.HandlingContext context)
    {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.reorder-not-supported"));
    }

    /**
     * A non-issue row may stay where it is or go to the not-an-issue folder without a block, while
     * any other target is blocked. An issue may not enter the not-an-issue folder. A drop on the
     * empty folder means clear with to left null; otherwise to is the target row's item, which is
     * null when the row does not resolve to G.
     */
    @Override
    public final void moveGroupedItem(@NotNull StructureRow moved, @Nullable StructureRow rowFrom, StructureRow rowTo, @NotNull StructureGenerator.HandlingContext context) {
      final Issue issue = moved.getItem(Issue.class);
      if (issue == null) {
        if (rowTo != null && !myInapplicableGroup.equals(rowTo.getItemId()))
          context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.move-non-issue"));
        return;
      }
      if (rowTo != null && myInapplicableGroup.equals(rowTo.getItemId())) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.move-issue"));
        return;
      }

      final G from = rowFrom == null ? null : rowFrom.getItem(myGroupClass);
      G to = null;
      boolean clear = false;
      if (rowTo != null && myEmptyGroup.equals(rowTo.getItemId())) {
        clear = true;
      } else {
        to = rowTo == null ? null : rowTo.getItem(myGroupClass);
      }

      // A preview issue has no id and cannot be written, so a no-op effect is reported when the
      // target passes validateValue; this is the only path that calls validateValue.
      if (issue.getId() == null) { // preview issue
        if (to == null || validateValue(issue, to, context)) {
          // simulate update effect
          context.effect(EmptyEffect.INSTANCE, null);
        }
      } else {
        moveIssue(moved.getRowId(), issue, clear, from, to, context);
      }
    }

    protected abstract void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable G from, @Nullable G to, @NotNull StructureGenerator.HandlingContext context);

    /**
     * Default accepts every target; the version movers override it with a same-project check.
     */
    protected boolean validateValue(@NotNull Issue issue, @NotNull G value, @NotNull StructureGenerator.HandlingContext context) {
      return true;
    }
  }

  /**
   * Keeps the custom field the mover was created for; its subclasses read the current value
   * through CustomFieldUtils accessors, casting the field's type to the class that
   * createUpdateHandler matched.
   */
  private abstract class CustomFieldMover <T> extends AbstractIssueMover <T> {
    protected final CustomField myCustomField;

    public CustomFieldMover(ItemIdentity emptyGroup, Class<T> groupClass, CustomField customField) {
      super(emptyGroup, groupClass);
      myCustomField = customField;
    }
  }

  /**
   * Stores only the field id and re-fetches the CustomField when applied, blocking if it no longer
   * exists. On success it returns an explanation naming the field and the issue.
   */
  private abstract class CustomFieldEffect extends UpdateIssueEffect {
    @NotNull
    protected final String myFieldId;

    public CustomFieldEffect(long issueId, @NotNull String fieldId) {
      super(issueId);
      myFieldId = fieldId;
    }

    @Override
    protected String updateIssueParameters(@NotNull Issue issue, @NotNull IssueInputParameters iip, @NotNull StructureGenerator.EffectContext context) {
      CustomField customField = myCustomFieldManager.getCustomFieldObject(myFieldId);
      if (customField == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.custom.no-field"));
      } else {
        if (updateIssueParameters(issue, customField, iip, context))
          return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.effect.custom",
            customField.getName(), issue.getKey());
      }
      return null;
    }

    protected abstract boolean updateIssueParameters(@NotNull Issue issue, @NotNull CustomField customField, @NotNull IssueInputParameters iip, @NotNull StructureGenerator.EffectContext context);

    /**
     * After IssueService validation the field values holder must contain an entry for this field
     * id; otherwise the effect blocks with a no-value message and is not run.
     */
    @Override
    protected boolean validateResult(@NotNull IssueService.UpdateValidationResult vr, @NotNull StructureGenerator.EffectContext context) {
      final Object result = vr.getFieldValuesHolder().get(myFieldId);
      if (result == null) {
        final CustomField customField = myCustomFieldManager.getCustomFieldObject(myFieldId);
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.custom.no-value",
          JiraFunc.FIELD_NAME.la(customField), JiraFunc.ISSUE_KEY.la(vr.getIssue())));
        return false;
      }
      return true;
    }
  }

  /**
   * A null item identity means clearing the field, and a single null is written. Otherwise the
   * identity must resolve to the value class and pass validateValue, and then its string id or its
   * long id as a decimal string becomes the single parameter value.
   */
  private class SingleCustomFieldEffect <T> extends CustomFieldEffect {
    private final ItemIdentity myItemId;
    private final Class<T> myValueClass;
    private final String myNoValueI18nKey;

    public SingleCustomFieldEffect(long issueId, @NotNull String fieldId,
      ItemIdentity itemId, Class<T> valueClass, String noValueI18nKey)
    {
      super(issueId, fieldId);
      myItemId = itemId;
      myValueClass = valueClass;
      myNoValueI18nKey = noValueI18nKey;
    }

    @Override
    protected boolean updateIssueParameters(@NotNull Issue issue, @NotNull CustomField field, @NotNull IssueInputParameters iip, @NotNull StructureGenerator.EffectContext context) {
      T value = null;
      if (myItemId != null) {
        value = myItemResolver.resolveItem(myItemId, myValueClass);
        if (value == null) {
          context.block(StructureUtil.getTextInCurrentUserLocale(myNoValueI18nKey));
          return false;
        } else if (!validateValue(issue, value, context)) {
          return false;
        }
      }
      updateIssueParameters(iip, value);
      return true;
    }

    protected boolean validateValue(@NotNull Issue issue, @NotNull T value, @NotNull StructureGenerator.EffectContext context) {
      return true;
    }

    protected void updateIssueParameters(IssueInputParameters iip, T value) {
      if (myItemId == null) {
        iip.addCustomFieldValue(myFieldId, new String[] {null});
      } else if (myItemId.isStringId()) {
        iip.addCustomFieldValue(myFieldId, new String[] {myItemId.getStringId()});
      } else if (myItemId.isLongId()) {
        iip.addCustomFieldValue(myFieldId, new String[] {"" + myItemId.getLongId()});
      }
    }
  }

  /**
   * The target option id is written, and the inverse writes the option the issue holds at the
   * moment of the drop, or clears the field if it had none.
   */
  private class SingleSelectCustomFieldMover extends CustomFieldMover<Option> {
    public SingleSelectCustomFieldMover(CustomField customField) {
      super(NO_OPTION, Option.class, customField);
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable Option from, @Nullable Option to, @NotNull StructureGenerator.HandlingContext context) {
      final La<Issue, Option> original = CustomFieldUtils.optionAccessor(myCustomField, (SelectCFType) myCustomField.getCustomFieldType());
      context.effect(
        new SingleSelectCustomFieldEffect(issue.getId(), myCustomField.getId(), JiraFunc.OPTION_ID.la(to)),
        new SingleSelectCustomFieldEffect(issue.getId(), myCustomField.getId(), JiraFunc.OPTION_ID.la(original.la(issue)))
      );
    }
  }

  private class SingleSelectCustomFieldEffect extends SingleCustomFieldEffect<Option> {
    public SingleSelectCustomFieldEffect(long issueId, @NotNull String fieldId, Long optionId) {
      super(issueId, fieldId, optionId == null ? null : CoreIdentities.option(optionId), Option.class, "s.ext.gen.grouper.issuefield.block.custom.no-option");
    }
  }

  /**
   * Project picker edits write the target project id, and the inverse restores the id the field
   * holds at the moment of the drop.
   */
  private class ProjectCustomFieldMover extends CustomFieldMover<Project> {
    public ProjectCustomFieldMover(CustomField customField) {
      super(NO_PROJECT, Project.class, customField);
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable Project from, @Nullable Project to, @NotNull StructureGenerator.HandlingContext context) {
      final La<Issue, Long> original = CustomFieldUtils.projectIdAccessor(myCustomField, (ProjectCFType) myCustomField.getCustomFieldType());
      context.effect(
        new ProjectCustomFieldEffect(issue.getId(), myCustomField.getId(), JiraFunc.PROJECT_ID.la(to)),
        new ProjectCustomFieldEffect(issue.getId(), myCustomField.getId(), original.la(issue))
      );
    }
  }

  private class ProjectCustomFieldEffect extends SingleCustomFieldEffect<Project> {
    public ProjectCustomFieldEffect(long issueId, @NotNull String fieldId, Long projectId) {
      super(issueId, fieldId, projectId == null ? null : CoreIdentities.project(projectId), Project.class, "s.ext.gen.grouper.issuefield.block.custom.no-project");
    }
  }

  private class SingleVersionCustomFieldMover extends CustomFieldMover<Version> {
    public SingleVersionCustomFieldMover(CustomField customField) {
      super(NO_VERSION, Version.class, customField);
    }

    /**
     * Checked only for preview issues through moveGroupedItem; SingleVersionCustomFieldEffect
     * repeats the project check when it applies to a real issue.
     */
    @Override
    protected boolean validateValue(@NotNull Issue issue, @NotNull Version value, @NotNull StructureGenerator.HandlingContext context) {
      if (!Util.equals(issue.getProjectId(), value.getProjectId())) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.custom.version-project", value.getName(), issue.getKey()));
        return false;
      }
      return true;
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable Version from, @Nullable Version to, @NotNull StructureGenerator.HandlingContext context) {
      // The field is read as a version collection and narrowed to its first version through
      // CustomFieldUtils.FIRST_VERSION, which supplies the inverse value.
      final La<Issue, Version> original = CustomFieldUtils.versionsAccessor(myCustomField, (VersionCFType) myCustomField.getCustomFieldType()).supply(CustomFieldUtils.FIRST_VERSION);
      context.effect(
        new SingleVersionCustomFieldEffect(issue.getId(), myCustomField.getId(), JiraFunc.PROJECTCONSTANT_ID.la(to)),
        new SingleVersionCustomFieldEffect(issue.getId(), myCustomField.getId(), JiraFunc.PROJECTCONSTANT_ID.la(original.la(issue)))
      );
    }
  }

  private class SingleVersionCustomFieldEffect extends SingleCustomFieldEffect<Version> {
    public SingleVersionCustomFieldEffect(long issueId, @NotNull String fieldId, Long versionId) {
      super(issueId, fieldId, versionId == null ? null : CoreIdentities.version(versionId), Version.class, "s.ext.gen.grouper.issuefield.block.custom.no-version");
    }

    @Override
    protected boolean validateValue(@NotNull Issue issue, @NotNull Version value, @NotNull StructureGenerator.EffectContext context) {
      if (!Util.equals(issue.getProjectId(), value.getProjectId())) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.custom.version-project", value.getName(), issue.getKey()));
        return false;
      }
      return true;
    }
  }

  /**
   * The target user's key builds the identity; the inverse uses the user id string the field holds
   * at the moment of the drop.
   */
  private class SingleUserCustomFieldMover extends CustomFieldMover<ApplicationUser> {
    public SingleUserCustomFieldMover(CustomField customField) {
      super(NO_USER, ApplicationUser.class, customField);
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable ApplicationUser from, @Nullable ApplicationUser to, @NotNull StructureGenerator.HandlingContext context) {
      final La<Issue, String> original = CustomFieldUtils.userIdAccessor(myCustomField, (UserCFType) myCustomField.getCustomFieldType());
      context.effect(
        new SingleUserCustomFieldEffect(issue.getId(), myCustomField.getId(), JiraFunc.USER_KEY.la(to)),
        new SingleUserCustomFieldEffect(issue.getId(), myCustomField.getId(), original.la(issue))
      );
    }
  }

  private class SingleUserCustomFieldEffect extends SingleCustomFieldEffect<ApplicationUser> {
    public SingleUserCustomFieldEffect(long issueId, @NotNull String fieldId, String userKey) {
      super(issueId, fieldId, userKey == null ? null : CoreIdentities.user(userKey), ApplicationUser.class, "s.ext.gen.grouper.issuefield.block.custom.no-user");
    }

    /**
     * Instead of the identity's string id, the user resolved from it is written by its
     * StructureUtil.getUserName result.
     */
    @Override
    protected void updateIssueParameters(IssueInputParameters iip, ApplicationUser value) {
      iip.addCustomFieldValue(myFieldId, new String[] { StructureUtil.getUserName(value) });
    }
  }

  /**
   * Moves for multi-valued custom fields. The converter turns each group item into the string
   * written as a parameter value. A clear writes an empty set and captures the current values for
   * the inverse. A move uses change functions evaluated at apply time. Example: option ids "1","2"
   * moved from 1 to 3 become "2","3".
   */
  private abstract class MultiCustomFieldMover <T> extends CustomFieldMover<T> {
    private final La<? super T, String> myConverter;

    public MultiCustomFieldMover(ItemIdentity emptyGroup, Class<T> groupClass, CustomField customField, La<? super T, String> converter) {
      super(emptyGroup, groupClass, customField);
      myConverter = converter;
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable T from, @Nullable T to, @NotNull StructureGenerator.HandlingContext context) {
      if (clear) {
        context.effect(
          createEffect(issue.getId(), myCustomField.getId(), setFunction(Collections.<String>emptySet())),
          createEffect(issue.getId(), myCustomField.getId(), setFunction(getValues(issue, myCustomField))));
      } else {
        context.effect(
          createEffect(issue.getId(), myCustomField.getId(), changeFunction(myConverter.la(from), myConverter.la(to))),
          createEffect(issue.getId(), myCustomField.getId(), changeFunction(myConverter.la(to), myConverter.la(from))));
      }
    }

    @NotNull
    protected abstract La<? super Issue, ? extends Collection<? extends T>> createExtractor(@NotNull CustomField field);

    @NotNull
    protected abstract UpdateEffect createEffect(long issueId, @NotNull String fieldId, @NotNull La2<Issue, CustomField, Collection<String>> valueFunction);

    @NotNull
    private La2<Issue, CustomField, Collection<String>> setFunction(final Collection<String> value) {
      return new La2<Issue, CustomField, Collection<String>>() {
        @Override
        public Collection<String> la(Issue issue, CustomField customField) {
          return value;
        }
      };
    }

    @NotNull
    private La2<Issue, CustomField, Collection<String>> changeFunction(final String remove, final String add) {
      return new La2<Issue, CustomField, Collection<String>>() {
        @Override
        public Collection<String> la(Issue issue, CustomField customField) {
          final Collection<String> values = getValues(issue, customField);
          if (remove != null)
            values.remove(remove);
          if (add != null)
            values.add(add);
          return values;
        }
      };
    }

    /**
     * Builds a new LinkedHashSet on each call, so changes made by changeFunction do not touch the
     * issue's own data; duplicates collapse and the order is kept.
     */
    @NotNull
    private LinkedHashSet<String> getValues(Issue issue, CustomField customField) {
      return myConverter.linkedHashSet(createExtractor(customField).la(issue));
    }
  }

  /**
   * Options are converted to their ids as strings, and each value is checked to resolve to an
   * Option before it is written.
   */
  private class MultiSelectCustomFieldMover extends MultiCustomFieldMover<Option> {
    public MultiSelectCustomFieldMover(CustomField customField) {
      super(NO_OPTION, Option.class, customField, JiraFunc.OPTION_ID.supply(La.stringValue()));
    }

    @Override
    @NotNull
    protected La<? super Issue, ? extends Collection<? extends Option>> createExtractor(@NotNull CustomField field) {
      return CustomFieldUtils.optionsAccessor(field, (MultiSelectCFType) field.getCustomFieldType());
    }

    @NotNull
    @Override
    protected UpdateEffect createEffect(long issueId, @NotNull String fieldId, @NotNull La2<Issue, CustomField, Collection<String>> valueFunction) {
      return new MultiCustomFieldEffect(issueId, fieldId, valueFunction) {
        @Override
        protected boolean validateValue(Issue issue, String value, StructureGenerator.EffectContext context) {
          if (myItemResolver.resolveItem(CoreIdentities.option(StructureUtil.lv(value, 0L)), Option.class) == null) {
            context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.custom.no-option"));
            return false;
          }
          return true;
        }
      };
    }
  }

  /**
   * Labels are written as their text, and no per-value check is made.
   */
  private class LabelsCustomFieldMover extends MultiCustomFieldMover<Label> {
    public LabelsCustomFieldMover(CustomField customField) {
      super(NO_LABELS, Label.class, customField, JiraFunc.LABEL_LABEL);
    }

    @Override
    @NotNull
    protected La<? super Issue, ? extends Collection<? extends Label>> createExtractor(@NotNull CustomField field) {
      return CustomFieldUtils.labelsAccessor(field, (LabelsCFType) field.getCustomFieldType());
    }

    @NotNull
    @Override
    protected UpdateEffect createEffect(long issueId, @NotNull String fieldId, @NotNull La2<Issue, CustomField, Collection<String>> valueFunction) {
      return new MultiCustomFieldEffect(issueId, fieldId, valueFunction) {
        @Override
        protected boolean validateValue(Issue issue, String value, StructureGenerator.EffectContext context) {
          return true;
        }
      };
    }
  }

  /**
   * Users are written by their StructureUtil.getUserName result, and no per-value check is made.
   */
  private class MultiUserCustomFieldMover extends MultiCustomFieldMover<ApplicationUser> {
    public MultiUserCustomFieldMover(CustomField customField) {
      super(NO_USER, ApplicationUser.class, customField, new La<ApplicationUser, String>() {
        @Override
        public String la(ApplicationUser user) {
          return StructureUtil.getUserName(user);
        }
      });
    }

    @Override
    @NotNull
    protected La<? super Issue, ? extends Collection<? extends ApplicationUser>> createExtractor(@NotNull CustomField field) {
      return CustomFieldUtils.usersAccessor(field, (MultiUserCFType) field.getCustomFieldType());
    }

    @NotNull
    @Override
    protected UpdateEffect createEffect(long issueId, @NotNull String fieldId, @NotNull La2<Issue, CustomField, Collection<String>> valueFunction) {
      return new MultiCustomFieldEffect(issueId, fieldId, valueFunction) {
        @Override
        protected boolean validateValue(Issue issue, String value, StructureGenerator.EffectContext context) {
          return true;
        }
      };
    }
  }

  /**
   * Groups are written by name, and each name must resolve to a Group when the effect applies.
   */
  private class MultiGroupCustomFieldMover extends MultiCustomFieldMover<Group> {
    public MultiGroupCustomFieldMover(CustomField customField) {
      super(NO_GROUP, Group.class, customField, JiraFunc.GROUP_NAME);
    }

    @Override
    @NotNull
    protected La<? super Issue, ? extends Collection<? extends Group>> createExtractor(@NotNull CustomField field) {
      return CustomFieldUtils.groupsAccessor(field, (MultiGroupCFType) field.getCustomFieldType());
    }

    @NotNull
    @Override
    protected UpdateEffect createEffect(long issueId, @NotNull String fieldId, @NotNull La2<Issue, CustomField, Collection<String>> valueFunction) {
      return new MultiCustomFieldEffect(issueId, fieldId, valueFunction) {
        @Override
        protected boolean validateValue(Issue issue, String value, StructureGenerator.EffectContext context) {
          if (myItemResolver.resolveItem(CoreIdentities.group(value), Group.class) == null) {
            context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.custom.no-group"));
            return false;
          }
          return true;
        }
      };
    }
  }

  /**
   * Versions are written by id as strings. Preview drops are checked in validateValue below, and
   * real drops are checked when the effect applies: every value must resolve to a version of the
   * issue's project.
   */
  private class MultiVersionCustomFieldMover extends MultiCustomFieldMover<Version> {
    public MultiVersionCustomFieldMover(CustomField customField) {
      super(NO_VERSION, Version.class, customField, JiraFunc.PROJECTCONSTANT_ID.supply(La.<Long>stringValue()));
    }

    @Override
    @NotNull
    protected La<? super Issue, ? extends Collection<? extends Version>> createExtractor(@NotNull CustomField field) {
      return CustomFieldUtils.versionsAccessor(field, (VersionCFType) field.getCustomFieldType());
    }

    @NotNull
    @Override
    protected UpdateEffect createEffect(long issueId, @NotNull String fieldId, @NotNull La2<Issue, CustomField, Collection<String>> valueFunction) {
      return new MultiCustomFieldEffect(issueId, fieldId, valueFunction) {
        @Override
        protected boolean validateValue(Issue issue, String value, StructureGenerator.EffectContext context) {
          final Version version = myItemResolver.resolveItem(CoreIdentities.version(StructureUtil.lv(value, 0L)), Version.class);
          if (version == null) {
            context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.custom.no-version"));
            return false;
          } else if (!Util.equals(issue.getProjectId(), version.getProjectId())) {
            context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.custom.version-project", version.getName(), issue.getKey()));
            return false;
          }
          return true;
        }
      };
    }

    @Override
    protected boolean validateValue(@NotNull Issue issue, @NotNull Version value, @NotNull StructureGenerator.HandlingContext context) {
      if (!Util.equals(issue.getProjectId(), value.getProjectId())) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.custom.version-project", value.getName(), issue.getKey()));
        return false;
      }
      return true;
    }
  }

  /**
   * Every value must pass validateValue, and the first failure stops the update; after that, all
   * values are written together as one array under the field id, so an empty collection writes an
   * empty array.
   */
  private abstract class MultiCustomFieldEffect extends CustomFieldEffect {
    private final La2<? super Issue, ? super CustomField, ? extends Collection<String>> myValueFunction;

    public MultiCustomFieldEffect(long issueId, @NotNull String fieldId,
      @NotNull La2<? super Issue, ? super CustomField, ? extends Collection<String>> valueFunction)
    {
      super(issueId, fieldId);
      myValueFunction = valueFunction;
    }

    @Override
    protected boolean updateIssueParameters(@NotNull Issue issue, @NotNull CustomField field, @NotNull IssueInputParameters iip, @NotNull StructureGenerator.EffectContext context) {
      final Collection<String> values = myValueFunction.la(issue, field);
      assert values != null;
      for (String value : values) {
        if (!validateValue(issue, value, context)) {
          return false;
        }
      }
      iip.addCustomFieldValue(field.getId(), values.toArray(new String[values.size()]));
      return true;
    }

    protected abstract boolean validateValue(Issue issue, String value, StructureGenerator.EffectContext context);
  }

  /**
   * Writes the target option, whether parent or child, and the inverse restores the option the
   * field holds at the moment of the drop.
   */
  private class CascadeCustomFieldMover extends CustomFieldMover<Option> {
    public CascadeCustomFieldMover(CustomField customField) {
      super(NO_OPTION, Option.class, customField);
    }

    @Override
    protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable Option from, @Nullable Option to, @NotNull StructureGenerator.HandlingContext context) {
      final La<Issue, Option> original = CustomFieldUtils.cascadeOptionAccessor(myCustomField, (CascadingSelectCFType) myCustomField.getCustomFieldType());
      context.effect(
        new CascadeCustomFieldEffect(issue.getId(), myCustomField.getId(), JiraFunc.OPTION_ID.la(to)),
        new CascadeCustomFieldEffect(issue.getId(), myCustomField.getId(), JiraFunc.OPTION_ID.la(original.la(issue)))
      );
    }
  }

  /**
   * The value goes into two parameters: a top-level option is written under the field id alone,
   * while a child writes its parent's id under the field id and its own id under the field id with
   * ":1" appended. A null option clears the parent slot.
   */
  private class CascadeCustomFieldEffect extends SingleCustomFieldEffect<Option> {
    public CascadeCustomFieldEffect(long issueId, @NotNull String fieldId, Long optionId) {
      super(issueId, fieldId, optionId == null ? null : CoreIdentities.option(optionId), Option.class, "s.ext.gen.grouper.issuefield.block.custom.no-option");
    }

    @Override
    protected void updateIssueParameters(IssueInputParameters iip, Option value) {
      if (value == null) {
        iip.addCustomFieldValue(myFieldId, new String[] {null});
        return;
      }

      Option parent = value.getParentOption();
      if (parent == null) {
        iip.addCustomFieldValue(myFieldId, new String[] {La.stringValue().la(value.getOptionId())});
      } else {
        iip.addCustomFieldValue(myFieldId, new String[] {La.stringValue().la(parent.getOptionId())});
        iip.addCustomFieldValue(myFieldId + ":1", new String[] {La.stringValue().la(value.getOptionId())});
      }
    }
  }
}
