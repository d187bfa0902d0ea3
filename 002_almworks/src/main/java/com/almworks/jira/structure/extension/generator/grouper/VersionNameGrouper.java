/*
 * Groups issues and generic items by the names of the versions held in one version field, and
 * moves them between those groups by rewriting that field. The field is either the system Affects
 * Version/s or Fix Version/s field or a version-type custom field. The form methods validate and
 * store a single "fieldId" parameter. createGrouperFunction and createActionHandler both read that
 * parameter back and choose a getter, plus a setter for moves, from the maps below for system
 * fields or from the VersionSupport factories for custom fields. Grouping maps version ids to
 * version-name identities. Moves emit paired forward and inverse effects that edit the field
 * value.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.GenericItemFieldEffectProvider;
import com.almworks.jira.structure.extension.generator.VersionSupport;
import com.almworks.jira.structure.extension.item.VersionName;
import com.almworks.jira.structure.extension.item.generic.GenericItemTypeHelper;
import com.almworks.jira.structure.generic.GenericItemFieldAccessor;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.almworks.structure.commons.lucene.reader.LaLongListIndexReader;
import com.almworks.structure.commons.lucene.reader.LuceneFunc;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
public class VersionNameGrouper extends AbstractGenerator.Grouper {
  /**
   * The key set of this map decides which field ids count as system fields in
   * buildParametersFromForm, createGrouperFunction and createActionHandler, and both system fields
   * are treated as multi-valued there.
   */
  private final Map<String, Function<Issue, Collection<Version>>> myFieldGetters = ImmutableMap.of(
    IssueFieldConstants.AFFECTED_VERSIONS, JiraFunc.ISSUE_AFFECTED_VERSIONS,
    IssueFieldConstants.FIX_FOR_VERSIONS,  JiraFunc.ISSUE_FIX_VERSIONS
  );

  /**
   * Keyed exactly like myFieldGetters, so createActionHandler finds a real setter for each system
   * field and never uses its asserting fallback.
   */
  private final Map<String, BiConsumer<IssueInputParameters, Collection<Version>>> myFieldSetters = ImmutableMap.of(
    IssueFieldConstants.AFFECTED_VERSIONS, VersionSupport.AFFECTED_VERSIONS_SETTER,
    IssueFieldConstants.FIX_FOR_VERSIONS,  VersionSupport.FIX_VERSIONS_SETTER
  );

  /**
   * Index document field names used for system fields only; a custom field uses its own field id
   * as the document field instead.
   */
  private final Map<String, String> myDocumentFields = ImmutableMap.of(
    IssueFieldConstants.AFFECTED_VERSIONS, "version",
    IssueFieldConstants.FIX_FOR_VERSIONS, "fixfor"
  );

  /**
   * The group for items with no value, per system field; any other id, including every custom
   * field, falls back to FieldGrouper.NO_VERSION in getEmptyGroup.
   */
  private final Map<String, ItemIdentity> myNoVersion = ImmutableMap.of(
    IssueFieldConstants.AFFECTED_VERSIONS, FieldGrouper.NO_VERSION,
    IssueFieldConstants.FIX_FOR_VERSIONS, FieldGrouper.NO_FIX_VERSION
  );

  private final StructurePluginHelper myHelper;
  private final StructureLuceneHelper myLuceneHelper;
  private final FieldManager myFieldManager;
  private final CustomFieldManager myCustomFieldManager;
  private final ItemResolver myItemResolver;
  private final IssueService myIssueService;
  private final StructureFieldManager myStructureFieldManager;
  private final GenericItemFieldAccessorManager myGenericItemFieldAccessorManager;
  private final ExtensionService myExtensionService;

  public VersionNameGrouper(StructurePluginHelper helper, StructureLuceneHelper luceneHelper, FieldManager fieldManager, CustomFieldManager customFieldManager,
    ItemResolver itemResolver, IssueService issueService, StructureFieldManager structureFieldManager,
    GenericItemFieldAccessorManager fieldAccessorManager, ExtensionService extensionService)
  {
    myHelper = helper;
    myLuceneHelper = luceneHelper;
    myFieldManager = fieldManager;
    myCustomFieldManager = customFieldManager;
    myItemResolver = itemResolver;
    myIssueService = issueService;
    myStructureFieldManager = structureFieldManager;
    myGenericItemFieldAccessorManager = fieldAccessorManager;
    myExtensionService = extensionService;
  }

  /**
   * Returns both system version fields that FieldManager knows plus each custom field
   * VersionSupport accepts as a version type, sorted by Field's natural ordering.
   */
  public Collection<Field> getSupportedFields() {
    List<Field> fields = new ArrayList<>();
    getSupportedSystemFields(fields);
    getSupportedCustomFields(fields);
    Collections.sort(fields);
    return fields;
  }

  private void getSupportedSystemFields(List<Field> fields) {
    for (String fieldId : myFieldGetters.keySet()) {
      Field field = myFieldManager.getField(fieldId);
      if (field != null) {
        fields.add(field);
      }
    }
  }

  private void getSupportedCustomFields(List<Field> fields) {
    // The loop variable is typed Object, so each entry is cast to CustomField before the
    // version-type check.
    for (Object m : myCustomFieldManager.getCustomFieldObjects()) {
      CustomField field = (CustomField) m;
      if (VersionSupport.isVersionType(field)) {
        fields.add(field);
      }
    }
  }

  @Override
  public void addDefaultFormParameters(@NotNull final Map<String, Object> form) throws GeneratorUnavailableException {
    // New generator forms start with Fix Version/s selected.
    form.put("fieldId", IssueFieldConstants.FIX_FOR_VERSIONS);
  }

  @Override
  public void addParametersToForm(@NotNull final Map<String, Object> parameters, @NotNull final Map<String, Object> form) {
    form.put("fieldId", StructureUtil.getSingleParameter(parameters, "fieldId"));
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull final Map<String, Object> form, @NotNull final ErrorCollection errors) {
    I18nHelper i18n = myHelper.getI18n();
    String fieldId = StructureUtil.getSingleParameter(form, "fieldId");
    if (fieldId == null) {
      errors.addError("fieldId", i18n.getText("s.gen.grp.field.error.no-field-selected"));
      return Collections.emptyMap();
    }

    // System field ids are accepted here without a CustomFieldManager lookup.
    if (myFieldGetters.containsKey(fieldId))
      return mapOf("fieldId", fieldId);

    CustomField field = myCustomFieldManager.getCustomFieldObject(fieldId);
    if (field == null) {
      errors.addError("fieldId", i18n.getText("s.gen.grp.field.error.no-field", fieldId));
      return Collections.emptyMap();
    }

    if (VersionSupport.isVersionType(field)) {
      return mapOf("fieldId", fieldId);
    }

    // Uses the translated name when the field's name key has a translation, otherwise the raw
    // name, so the error names the field as the user sees it.
    String name = i18n.isKeyDefined(field.getNameKey()) ? i18n.getText(field.getNameKey()) : field.getName();
    errors.addError("fieldId", i18n.getText("s.gen.grp.field.error.not-supported", name));
    return Collections.emptyMap();
  }

  @Override
  public void addParametersForSummary(@NotNull final Map<String, Object> parameters, @NotNull final Map<String, Object> summaryParameters) {
    summaryParameters.put("fieldName", getFieldName(parameters));
  }

  @Nullable
  private String getFieldName(@NotNull final Map<String, Object> parameters) {
    // Yields null when the parameter is missing or FieldManager does not know the id.
    String fieldId = StructureUtil.getSingleParameter(parameters, "fieldId");
    Field field = fieldId == null ? null : myFieldManager.getField(fieldId);
    return field == null ? null : field.getName();
  }

  @Nullable
  @Override
  public StructureGenerator.Grouper.GrouperFunction createGrouperFunction(@NotNull final Map<String, Object> parameters, @NotNull final StructureGenerator.GenerationContext context) {
    String fieldId = StructureUtil.getSingleParameter(parameters, "fieldId");
    if (fieldId == null)
      return null;

    Field field = myFieldManager.getField(fieldId);
    if (field == null)
      return null;

    final Function<Issue, Collection<Version>> getter;
    final boolean isMultiple;
    final String documentField;
    Function<Issue, Collection<Version>> maybeGetter = myFieldGetters.get(fieldId);
    if(maybeGetter != null) {
      getter = maybeGetter;
      isMultiple = true;
      documentField = myDocumentFields.get(fieldId);
      assert documentField != null : "Unable to find document field for " + fieldId;
    } else if (myFieldManager.isCustomField(field) && VersionSupport.isVersionType((CustomField)field)) {
      CustomField customField = (CustomField) field;
      isMultiple = VersionSupport.isMultiple(customField);
      documentField = fieldId;
      getter = VersionSupport.CUSTOM_FIELD_GETTER_FACTORY.apply(customField);
    } else {
      return null;
    }

    // Constructed before the generic-item check because the wrapper built below delegates to this
    // same instance, which has already been given the context and registered as an item change
    // filter.
    final VersionNameFunction function = new VersionNameFunction(fieldId, documentField, isMultiple, getter);
    function.setContext(context, myLuceneHelper);
    context.addItemChangeFilter(function);

    StructureField<?> structureField = myStructureFieldManager.getStructureField(fieldId);
    final StructureGenerator.Grouper.GrouperFunction f;
    // A wrapper is returned only if a structure field exists for this id and has single- or
    // multi-version type; otherwise the plain issue function is returned.
    if (structureField != null && (f = createGenericItemAwareGrouperFunction(function, structureField)) != null) return f;

    return function;
  }


  @Override
  public ActionHandler.GrouperActionHandler createActionHandler(@NotNull final Map<String, Object> parameters) {
    String fieldId = StructureUtil.getSingleParameter(parameters, "fieldId");
    if (fieldId == null)
      return null;

    Field field = myFieldManager.getField(fieldId);
    if (field == null)
      return null;

    final boolean isMultiple;
    final Function<Issue, Collection<Version>> getValueFu;
    final BiConsumer<IssueInputParameters, Collection<Version>> setValueFu;
    Function<Issue, Collection<Version>> getter = myFieldGetters.get(fieldId);
    if(getter != null) {
      getValueFu = getter;
      isMultiple = true;

      setValueFu = myFieldSetters.getOrDefault(fieldId, (BiConsumer<IssueInputParameters, Collection<Version>>) (parameters1, value) -> {
        assert false : "Unable to find setter for " + fieldId;
      });
    } else if (myFieldManager.isCustomField(field) && VersionSupport.isVersionType((CustomField)field)) {
      CustomField customField = (CustomField) field;
      isMultiple = VersionSupport.isMultiple(customField);
      getValueFu = VersionSupport.CUSTOM_FIELD_GETTER_FACTORY.apply(customField);

      // The custom field setter is built from the field id, while the getter above is built from
      // the CustomField object.
      setValueFu = VersionSupport.CUSTOM_FIELD_SETTER_FACTORY.apply(fieldId);
    } else {
      return null;
    }

    return new VersionNameIssueMover(field, isMultiple, getValueFu, setValueFu);
  }

  @Override
  @Nullable
  public String getSemanticLabel(@NotNull final Map<String, Object> parameters) {
    // TODO perhaps setup this label in update parameters to ensure consistency?
    return getFieldName(parameters);
  }


  @Nullable
  private StructureGenerator.Grouper.GrouperFunction createGenericItemAwareGrouperFunction(@NotNull VersionNameFunction function, @NotNull StructureField<?> structureField) {
    StructureField<Version> singleField = asFieldOfType(structureField, StructureFieldTypeInfo.SINGLE_VERSION);
    if (singleField != null) {
      return new GenericItemAwareGrouperFunction<>(function, singleField, myGenericItemFieldAccessorManager, version -> Collections.singleton(CoreIdentities.versionName(version.getName())));
    }

    StructureField<List<Version>> multiField = asFieldOfType(structureField, StructureFieldTypeInfo.MULTI_VERSION);
    if (multiField != null) {
      // Collected into a set, so two versions with the same name yield one identity.
      return new GenericItemAwareGrouperFunction<>(function, multiField, myGenericItemFieldAccessorManager, versions -> versions.stream().map(version -> CoreIdentities.versionName(version.getName())).collect(Collectors.toSet()));
    }

    return null;
  }

  private <T> StructureField<T> asFieldOfType(StructureField<?> field, StructureFieldTypeInfo<T> typeInfo) {
    // The unchecked cast rests only on the type-info match; on mismatch null is returned so
    // callers can try the next type or block.
    return typeInfo.equals(field.getType().getInfo())
      ? (StructureField<T>) field
      : null;
  }

  private ItemIdentity getEmptyGroup(String fieldId) {
    return myNoVersion.getOrDefault(fieldId, FieldGrouper.NO_VERSION);
  }

  /**
   * Finds the versions with the given name in the issue's project and passes each id to precheck.
   * Callers pass values::remove or values::add, so precheck edits their working set and only ids
   * that changed it are collected. Returns false only for a non-null name matching more than one
   * version; a null name or no match returns true with an empty collector. For example, values
   * {10, 11} and a name matching id 11 leave values {10} and collector {11}.
   */
  private static boolean apply(Collection<Long> changeCollector, @Nullable VersionName change, Issue issue, Predicate<Long> precheck) {
    // Cleared on every call so the collector holds only this call's result, never ids from an
    // earlier invocation.
    changeCollector.clear();
    if (change == null) {
      return true;
    }

    Collection<Long> versionsToChange = VersionSupport.toIds(VersionSupport.findVersions(change.getName(), issue.getProjectId()));
    if (versionsToChange.size() > 1) {
      // ambiguity here, will not make clear changes to a complex field
      return false;
    }

    versionsToChange.stream().filter(precheck).forEach(changeCollector::add);
    return true;
  }

  /**
   * Group function whose per-issue value is a list of version ids, taken either from the issue
   * through the getter or from the document field by a reader that parses positive longs. Groups
   * are built from the ids' canonical names, so grouping is by name rather than by version.
   */
  private class VersionNameFunction extends AbstractIssueFunction<LongList> {
    /**
     * Memoized, so each version id is resolved to its canonical name once per function instance.
     */
    private final La<Long, String> myIdToVersionName = JiraFunc.ID_VERSION.supply(JiraFunc.CANONICAL_VERSION_NAME).memoize();
    /**
     * Blank names are filtered out before group identities are made.
     */
    private final La<String, Boolean> myFilterEmptyVersion = La.adapt(StringUtils::isNotBlank);
    private final boolean myIsMultiple;
    private final Function<Issue, Collection<Version>> myGetValueFu;

    public VersionNameFunction(String fieldId, String documentField, boolean isMultiple, Function<Issue, Collection<Version>> getValueFu) {
      super(VersionNameGrouper.this.myItemResolver, getEmptyGroup(fieldId), new LaLongListIndexReader(documentField, LuceneFunc.PARSE_LONG_POSITIVE));
      myIsMultiple = isMultiple;
      myGetValueFu = getValueFu;
    }

    @Override
    public boolean isExclusiveGroup(@NotNull ItemIdentity group) {
      // Every group of a single-valued field is exclusive; for a multi-valued field only groups in
      // the inherited myInapplicableGroup are.
      return !myIsMultiple || myInapplicableGroup.contains(group);
    }

    @Override
    @NotNull
    protected LongList getValue(@NotNull Issue issue) {
      // Each version is turned into its id with JiraFunc.PROJECTCONSTANT_ID.
      return La.longList(myGetValueFu.apply(issue), JiraFunc.PROJECTCONSTANT_ID);
    }

    @Nullable
    @Override
    protected Set<ItemIdentity> getGroups(@NotNull LongList ids) {
      // Ids in different projects whose canonical names are equal give equal name strings and so
      // fall into the same group.
      return ids.isEmpty()
        ? null // ignore No Version here
        : ItemIdentitySet.of("com.almworks.jira.structure:type-version-name", myFilterEmptyVersion.filter(myIdToVersionName.arrayList(ids.toList())));
    }

    @Override
    protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
      ArrayList<ItemIdentity> sorted = new ArrayList<>(groups);
      // Order is lexical on string ids, so for example "10.0" sorts before "9.0".
      Collections.sort(sorted, Comparator.comparing(ItemIdentity::getStringId));
      return sorted;
    }
  }

  /**
   * Handles moves of issues and generic items between version-name groups. For issues, a null from
   * or to leaves that side of the edit out.
   */
  private class VersionNameIssueMover extends AbstractFieldMover<VersionName> {
      private final Field myField;
      private final Function<Issue, Collection<Version>> myGetValueFu;
      private final BiConsumer<IssueInputParameters, Collection<Version>> mySetValueFu;
      private final boolean myIsMultiple;

      public VersionNameIssueMover(@NotNull Field field, boolean isMultiple, @NotNull Function<Issue, Collection<Version>> getValueFu, @NotNull BiConsumer<IssueInputParameters, Collection<Version>> setValueFu) {
        super(getEmptyGroup(field.getId()), VersionName.class);
        myField = field;
        myIsMultiple = isMultiple;
        myGetValueFu = getValueFu;
        mySetValueFu = setValueFu;
      }

    @Override
    protected void moveGenericItem(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem, boolean clear, @Nullable VersionName from, @Nullable VersionName to, @NotNull StructureGenerator.HandlingContext context) {
      GenericItemFieldAccessor fieldAccessor = myGenericItemFieldAccessorManager.getFieldAccessor(itemId.getItemType(), genericItem);
      Project project = fieldAccessor.getProject();
      if (project == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.grouper.field.+no-project"));
        return;
      }

      StructureField<?> structureField = myStructureFieldManager.getStructureField(myField.getId());
      if (structureField == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.block.no-field", myField.getName()));
        return;
      }

      if (clear) {
        handleGenericEffect(itemId, structureField, null, context);
        return;
      }

      long projectId = project.getId();
      // The target name is resolved only within the item's project; a null target gives an empty
      // list and therefore the "version-project" block below.
      List<Version> projectVersions = findProjectVersions(to, projectId);
      // The empty string is used only in block messages.
      String toName = Optional.ofNullable(to).map(VersionName::getName).orElse("");
      if (projectVersions.size() > 1) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.version-name.block.add.too-many-versions.pt", GenericItemTypeHelper.getGenericItemKey(itemId), toName));
        return;
      }

      if (projectVersions.isEmpty()) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.block.pt.version-project", GenericItemTypeHelper.getGenericItemKey(itemId), toName));
        return;
      }

      Version toVersion = projectVersions.get(0);
      if (myIsMultiple) {
        StructureField<List<Version>> versionsField = asFieldOfType(structureField, StructureFieldTypeInfo.MULTI_VERSION);
        if (versionsField == null) {
          context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.block.no-field", myField.getName()));
          return;
        }

        // A null current value is treated as an empty list.
        List<Version> originalVersions = Optional.ofNullable(fieldAccessor.<List<Version>>getFieldValue(versionsField)).orElse(Collections.emptyList());
        List<Version> newValues = getNewVersionValues(projectId, originalVersions, from, toVersion);
        handleGenericEffect(itemId, versionsField, newValues, context);
      } else {
        StructureField<Version> versionField = asFieldOfType(structureField, StructureFieldTypeInfo.SINGLE_VERSION);
        if (versionField == null) {
          context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.block.no-field", myField.getName()));
          return;
        }

        // A single-valued field is simply replaced with the target; from plays no part.
        handleGenericEffect(itemId, versionField, toVersion, context);
      }
    }

    /**
     * The stored effect and the inverse derived from it are registered together with the context.
     */
    private <T> void handleGenericEffect(@NotNull ItemIdentity itemId, @NotNull StructureField<T> field, @Nullable T value, StructureGenerator.HandlingContext context) {
      StoredEffect effect = GenericItemFieldEffectProvider.createEffect(itemId, field, value);
      EffectBasedIssueMovers.EffectBasedActionEffects effectBasedActionEffects = new EffectBasedIssueMovers.EffectBasedActionEffects(effect, myExtensionService);
      context.effect(effectBasedActionEffects.effect(), effectBasedActionEffects.inverse());
    }

    /**
     * Removes the source version by name and appends the target. When from is null or matches no
     * version in the project, the target is only appended. For example, [1.0, 2.0] moved from 1.0
     * to 3.0 gives [2.0, 3.0].
     */
    private List<Version> getNewVersionValues(long projectId, List<Version> originalVersions, VersionName from, Version toVersion) {
      if (from == null) {
        return appendToList(originalVersions, toVersion);
      }

      Collection<Version> fromVersions = VersionSupport.findVersions(from.getName(), projectId);
      // Only the name of this first match is used, and getResultingVersions removes every entry
      // with that name.
      Optional<Version> optVersion = fromVersions.stream().findFirst();
      return optVersion
        .map(fromVersion -> getResultingVersions(originalVersions, fromVersion, toVersion))
        .orElseGet(() -> appendToList(originalVersions, toVersion));
    }

    private <T> List<T> appendToList(List<T> list, T value) {
      ArrayList<T> result = new ArrayList<>(list);
      result.add(value);
      return result;
    }

    private List<Version> getResultingVersions(List<Version> versions, Version toRemove, Version toAdd) {
      List<Version> newVersions = versions.stream().filter(v -> !StringUtils.equals(v.getName(), toRemove.getName())).collect(Collectors.toList());
      return appendToList(newVersions, toAdd);
    }

    @NotNull
    private List<Version> findProjectVersions(@Nullable VersionName version, long projectId) {
      // Copied into an ArrayList so the caller can size and index it.
      return version == null ? Collections.emptyList() : new ArrayList<>(VersionSupport.findVersions(version.getName(), projectId));
    }

    @Override
      protected void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable VersionName from, @Nullable VersionName to, @NotNull StructureGenerator.HandlingContext context) {
        if (clear) {
          // Filled by the forward clear effect with the ids present just before it empties the
          // field, and read by the inverse to put them back.
          Set<Long> versionsToRestore = new LinkedHashSet<>();
          context.effect(new VersionFieldEffect(myItemResolver, myIssueService, myFieldManager, issue.getId(), myField.getId(), myIsMultiple, myGetValueFu, mySetValueFu, (currentIssue, currentField) -> {
            versionsToRestore.clear();
            versionsToRestore.addAll(VersionSupport.toIds(myGetValueFu.apply(currentIssue)));
            return Collections.emptySet();
          }), new VersionFieldEffect(myItemResolver, myIssueService, myFieldManager, issue.getId(), myField.getId(), myIsMultiple, myGetValueFu, mySetValueFu, (currentIssue, currentField) -> {
            return VersionSupport.toVersions(versionsToRestore);
          }, true));
        } else {
          if (to != null) {
            // this whole piece is about finding out if I can add the target
            Collection<Version> versionsToAdd = VersionSupport.findVersions(to.getName(), issue.getProjectId());
            // A target name with no version in the issue's project blocks before any effect is
            // registered; a name with several matches is caught later inside the forward effect.
            if (versionsToAdd.isEmpty()) {
              context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.version-project", to.getName(), issue.getKey()));
              return;
            }
          }

          // Filled by the forward effect through apply and read by the inverse.
          Set<Long> added = new LinkedHashSet<>(); // todo is LR enough?
          Set<Long> removed = new LinkedHashSet<>();

          context.effect(new VersionFieldEffect(myItemResolver, myIssueService, myFieldManager, issue.getId(), myField.getId(), myIsMultiple, myGetValueFu, mySetValueFu,
            (currentIssue, currentField) -> {
              // A LinkedHashSet keeps the field's order and drops duplicates, so add and remove
              // report only real changes. Example: values {10, 11}, from matches 11, to matches 12
              // gives removed {11}, added {12}, result {10, 12}. A later inverse on {10, 12} gives
              // {10, 11}.
              Collection<Long> values = new LinkedHashSet<>(VersionSupport.toIds(myGetValueFu.apply(currentIssue)));

              // Removal runs before addition. apply returns false only for a non-null name, so
              // from.getName() in the message cannot be reached with a null from.
              if (!VersionNameGrouper.apply(removed, from, issue, values::remove)) {
                context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.version-name.block.remove.too-many-versions", issue.getKey(), from.getName()));
                return null;
              }

              // As with removal, this block is reached only for a non-null to, so to.getName() is
              // not called on null.
              if (!VersionNameGrouper.apply(added, to, issue, values::add)) {
                context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.version-name.block.add.too-many-versions", issue.getKey(), to.getName()));
                return null;
              }

              return VersionSupport.toVersions(values);
            }
          ), new VersionFieldEffect(myItemResolver, myIssueService, myFieldManager, issue.getId(), myField.getId(), myIsMultiple, myGetValueFu, mySetValueFu,
            (currentIssue, currentField) -> {
              // The inverse works from the current field value when it runs, not from a stored
              // snapshot. It re-adds only what the forward effect removed and drops only what it
              // added, so other edits made in between are kept. The drop comes first, so an id
              // that was both removed and added is kept.
              Collection<Long> values = VersionSupport.toIds(myGetValueFu.apply(currentIssue));

              // we must make no assumptions here
              values.removeAll(added);
              values.addAll(removed);

              return VersionSupport.toVersions(values);
            }, true
          ));
        }
      }

      @Override
      protected boolean validateCreate(@NotNull Issue issue, @NotNull VersionName target, @NotNull StructureGenerator.HandlingContext context) {
        Collection<Version> candidates = VersionSupport.findVersions(target.getName(), issue.getProjectId());
        if (candidates.isEmpty()) {
          context.block(StructureUtil.getTextInCurrentUserLocale(issue.getKey() != null ? "s.ext.gen.grouper.issuefield.block.version-project" : "s.ext.gen.grouper.issuefield.block.version-project.new-issue", target.getName(), issue.getKey()));
          return false;
        } else if (candidates.size() > 1) {
          context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.version-name.block.create.too-many-versions", target.getName()));
          return false;
        } else if (candidates.iterator().next().isArchived()) {
          context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.create.archived.version", target.getName()));
          return false;
        } else {
          return true;
        }
      }
    }
}
