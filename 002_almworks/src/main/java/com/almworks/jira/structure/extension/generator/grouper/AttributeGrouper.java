/*
 * Groups the rows of a generated structure by the value that a configured attribute has for each
 * row. The form methods convert between the "attributeJson" form field and a Parameters object
 * holding a RestAttributeSpec. createGrouperFunction loads values for the preview forest's roots:
 * description and environment of issue rows come from the Lucene index, everything else comes
 * through the attribute service, and when both sources are used they are merged with index values
 * checked first. The returned function turns each row's value into group identities through
 * GetGroupsVisitor and later orders those groups by collation. The function and the visitor share
 * one cache of loaded items, so getGroups must run for a group before createGroupRows sorts it.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.LoadedValue;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemListBuilder;
import com.almworks.jira.structure.api.generator.GeneratorPreset;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.generator.util.GenerationUtil;
import com.almworks.jira.structure.api.generator.util.RecordingAttributeUpdateChecker;
import com.almworks.jira.structure.api.generator.util.RecordingItemChangeFilter;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.util.TotalOrder;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.jira.structure.extension.item.ExprEnabledStructureItemType;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.JiraConfigurationCache;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.generator.SplitIssueRecorder;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.almworks.structure.commons.lucene.reader.LaSingleValueReader;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.lang.Pair;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only injected services and the JSON mapper; all per-generation state lives in the
 * AttributeGrouperFunction that createGrouperFunction returns.
 */
public class AttributeGrouper extends AbstractGenerator.Grouper {
  private static final Logger logger = LoggerFactory.getLogger(AttributeGrouper.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);
  /**
   * Group for rows whose value produces no group at all; createGroupRows puts it last, and it is
   * the only group isExclusiveGroup reports as exclusive.
   */
  public static final ItemIdentity NO_VALUE = CoreIdentities.i18nFolder("s.ext.gen.grouper.attrtext.no-value");
  /**
   * Group for values the visitor rejects with IllegalArgumentException, and for item identities
   * whose type is not in either type set; it is placed just before NO_VALUE.
   */
  public static final ItemIdentity UNSUPPORTED = CoreIdentities.i18nFolder("s.ext.gen.grouper.attrtext.unsupported");

  private final StructureAttributeService myAttributeService;
  private final StructurePluginHelper myHelper;
  private final StructureLuceneHelper myLuceneHelper;

  /**
   * Single mapper used for every conversion between parameter maps, JSON text and Parameters in
   * this class.
   */
  private final ObjectMapper myObjectMapper = StructureUtil.withUnknownPropertiesMapper();
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final ExtensionService myExtensionService;

  public AttributeGrouper(StructureAttributeService attributeService, StructurePluginHelper helper,
                          StructureLuceneHelper luceneHelper, GreenHopperIntegration greenHopperIntegration, ExtensionService extensionService)
  {
    myAttributeService = attributeService;
    myHelper = helper;
    myLuceneHelper = luceneHelper;
    myGreenHopperIntegration = greenHopperIntegration;
    myExtensionService = extensionService;
  }

  @Nullable
  @Override
  public List<GeneratorPreset> getPresets() {
    // Offers one preset, grouping by sprint name, only when the sprint custom field exists; null
    // means no presets.
    CustomField sprintField = myGreenHopperIntegration.getSprintCustomField();
    if (sprintField != null) {
      return Collections.singletonList(sprintNamePreset(sprintField));
    }
    return null;
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    // An empty JSON object stands for "no attribute chosen" and matches what addParametersToForm
    // writes when the attribute is null.
    form.put("attributeJson", "{}");
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form)
    throws GeneratorUnavailableException
  {
    final Parameters params = getParams(parameters);
    // A null attribute is written as "{}", the same value the default form uses.
    form.put("attributeJson", params.attribute == null ? "{}" : StructureUtil.toJson(params.attribute, myObjectMapper));
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors)
    throws GeneratorUnavailableException
  {
    final I18nHelper i18n = myHelper.getI18n();
    Parameters p = new Parameters();
    // If the JSON cannot be parsed, an error is added but processing continues, so the stored
    // parameters carry a null attribute, which createGrouperFunction later turns into no grouping
    // function.
    final RestAttributeSpec spec =
      StructureUtil.fromJson(StructureUtil.getSingleParameter(form, "attributeJson"), RestAttributeSpec.class, myObjectMapper);
    if (spec == null) {
      errors.addError("attributeJson", i18n.getText("s.ext.gen.param.error.attribute"));
    } else
      spec.format = ValueFormat.TEXT.getFormatId(); // the grouper always uses the text format

    p.attribute = spec;
    // Serializes the Parameters bean; a null result is replaced by an empty map so the method
    // keeps its @NotNull contract.
    Map<String, Object> params = StructureUtil.toMap(p, myObjectMapper);

    if (params == null) {
      params = Collections.emptyMap();
    }
    return params;
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    final Parameters params = getParams(parameters);
    // attributeJson carries the real spec, while "attribute" is given the literal placeholder text
    // "{attribute}".
    summaryParameters.put("attributeJson", params.attribute == null ? "{}" : StructureUtil.toJson(params.attribute, myObjectMapper));
    summaryParameters.put("attribute", "{attribute}");
  }

  @Nullable
  @Override
  public String getSemanticLabel(@NotNull Map<String, Object> parameters) {
    return null;
  }

  @Nullable
  @Override
  public StructureGenerator.Grouper.GrouperFunction createGrouperFunction(@NotNull Map<String, Object> parameters,
                                                       @NotNull StructureGenerator.GenerationContext context)
  {
    Parameters params = getParams(parameters);
    // getParams can return null as well as a Parameters object without an attribute; either way no
    // grouping happens.
    if (params == null || params.attribute == null) return null;

    String attributeId = params.attribute.id;
    // Values of the "expr" attribute are read in the extended format, so numbers, item identities
    // and lists can reach the visitor; every other attribute is read as text and reaches
    // visitString.
    ValueFormat<?> format = "expr".equals(attributeId) ? ExtendedValueTools.VALUE_FORMAT : ValueFormat.TEXT;

    AttributeSpec<Object> spec;
    try {
      // Raw casts let the runtime-selected format and the untyped params map fit the generic
      // constructor; an invalid spec is logged and yields no grouping function.
      spec = new AttributeSpec(attributeId, (ValueFormat) format, (Map) params.attribute.params);
    } catch (IllegalArgumentException e) {
      logger.warn(e.getMessage());
      return null;
    }

    // Values are read only for root rows of the preview forest.
    ItemForest forest = context.previewForest();
    LongArray roots = forest.getForest().getRoots();

    RecordingItemChangeFilter changeFilter = null;
    RowValues indexValues = null;
    // For these two fields, issue rows are moved out of roots and read in bulk from the index,
    // leaving only non-issue rows in roots for the attribute service. A recording change filter is
    // registered with the context and later handed to the function.
    if ("description".equals(attributeId) || "environment".equals(attributeId)) {
      LongArray issueRows = removeNonIssues(roots, forest);
      indexValues = bulkReadDescriptionOrEnvironmentFromIndex(spec, context, forest, issueRows);

      changeFilter = BasicItemChangeFilter.createRecording();
      context.addItemChangeFilter(changeFilter);
    }

    RowValues attrValues = null;
    RecordingAttributeUpdateChecker updateChecker = null;
    // When every root was an issue row, or the forest is empty, the attribute service is not
    // called and attrValues stays null.
    if (!roots.isEmpty()) {
      Pair<RowValues, RecordingAttributeUpdateChecker> pair = GenerationUtil.getValuesFromSubjectForest(context, spec, roots, myAttributeService);
      attrValues = pair.first();
      updateChecker = pair.second();
    }

    // Example: grouping by description where every root is an issue leaves roots empty, so
    // attrValues is null and the index values are used alone.
    RowValues values;
    if (indexValues == null && attrValues == null) {
      values = RowValues.EMPTY;
    } else if (indexValues == null) {
      values = attrValues;
    } else if (attrValues == null) {
      values = indexValues;
    } else {
      // Both sources are present only for description or environment with a mix of issue and
      // non-issue roots.
      values = new MergedRowValues(indexValues, attrValues);
    }

    return new AttributeGrouperFunction(myExtensionService, changeFilter, updateChecker, spec, values);
  }

  private GeneratorPreset sprintNamePreset(@NotNull CustomField sprintField) {
    final I18nHelper i18n = myHelper.getI18n();
    String label = i18n.getText("s.ext.gen.grouper.attrtext.preset.+sprint");
    String tooltip = i18n.getText("s.ext.gen.grouper.attrtext.preset.+sprint+.tooltip");

    AttributeSpec<String> fieldSpec = AttributeUtil.convertIssueFieldIdToAttributeSpec(sprintField.getId(), ValueFormat.TEXT);
    // Builds an expression spec with formula "sprint.name" and binds the variable "sprint" to the
    // sprint field's text spec, so rows are grouped by sprint name.
    final AttributeSpec<String> exprSpec = AttributeSpecBuilder.create("expr", ValueFormat.TEXT)
      .params()
      .set("formula", "sprint.name")
      .object("variables")
      .setAttribute("sprint", fieldSpec).build();
    return new GeneratorPreset(label, tooltip, mapOf("attribute", RestAttributeSpec.toRest(exprSpec)));
  }

  /**
   * @return the issue rows, moved to a separate array; the array "rows" will keep only
   * the rows that are not issues (but the order can be changed)
   */
  private static LongArray removeNonIssues(LongArray rows, ItemForest forest) {
    // Scans from the end and swaps each issue row to just before the current tail of issues.
    // Example: [A issue, B folder, C issue] gives i=2 with C (no swap, boundary 1), i=1 with B
    // skipped, and i=0 with A swapped with B, giving [B, A, C] and boundary 0.
    int lastNonIssue = rows.size() - 1;
    for (int i = rows.size() - 1; i >= 0; i--) {
      if (CoreIdentities.isIssue(forest.getRow(rows.get(i)).getItemId())) {
        if (i != lastNonIssue)
          rows.swap(i, lastNonIssue);
        lastNonIssue--;
      }
    }

    // The tail after the boundary, [A, C] in the example, is copied into a new array before that
    // range is removed, leaving [B] in rows.
    LongArray issueRowsArray = new LongArray(rows.subList(lastNonIssue + 1, rows.size()));
    rows.removeRange(lastNonIssue + 1, rows.size());
    return issueRowsArray;
  }

  private RowValues bulkReadDescriptionOrEnvironmentFromIndex(AttributeSpec<Object> spec, StructureGenerator.GenerationContext context, ItemForest forest, LongList issueRows) {
    // Any spec id other than "description" maps to the environment field, so only call this for
    // those two ids.
    String searchFieldId = ("description".equals(spec.getId()) ? SystemSearchConstants.forDescription() : SystemSearchConstants.forEnvironment()).getFieldId();
    assert searchFieldId != null : spec;
    // The stored index string is passed through unchanged as the value.
    LaSingleValueReader<Object> reader = new LaSingleValueReader<>(searchFieldId, La.adapt(s -> s));
    // Values read from the index go into the issue cache that GeneratorUtil keeps for this context
    // and are then exposed per row for the given spec.
    LongObjHppcOpenHashMap<Object> values = GeneratorUtil.getIssueCache(context, null, null);
    GeneratorUtil.readIssueFieldsFromIndex(issueRows, forest, reader, myLuceneHelper, values, null);
    return new SingleAttributeRowValues<>(spec, forest, values);
  }

  private Parameters getParams(@NotNull Map<String, Object> parameters) {
    // Returns null when the map cannot be converted into Parameters.
    return StructureUtil.fromMap(parameters, Parameters.class, myObjectMapper);
  }

  @XmlRootElement
  public static final class Parameters {
    /**
     * Null when the form JSON could not be parsed.
     */
    @XmlElement public RestAttributeSpec attribute;

    /**
     * Wraps a text-format spec in REST form, the same shape buildParametersFromForm stores.
     */
    public static Parameters of(AttributeSpec<String> spec) {
      final Parameters parameters = new Parameters();
      parameters.attribute = RestAttributeSpec.toRest(spec);
      return parameters;
    }
  }

  /**
   * Combines index-read values with attribute-service values for per-row lookups; bulk consumption
   * is not offered and throws.
   */
  private static final class MergedRowValues implements RowValues {
    private final RowValues myIndexValues;
    private final RowValues myAttrValues;

    public MergedRowValues(RowValues indexValues, RowValues attrValues) {
      myIndexValues = indexValues;
      myAttrValues = attrValues;
    }

    @Nullable
    @Override
    public <T> LoadedValue<T> getLoadedValue(@Nullable Long key, @Nullable AttributeSpec<T> attribute) {
      // A null from the index source means the row was not loaded there (non-issue rows), so the
      // lookup falls back to the attribute source.
      LoadedValue<T> value = myIndexValues.getLoadedValue(key, attribute);
      if (value != null) return value;
      return myAttrValues.getLoadedValue(key, attribute);
    }

    @Override
    public void consume(Function<AttributeSpec<?>, BiConsumer<LongSizedIterable, LongFunction<LoadedValue<?>>>> consumer) {
      throw new UnsupportedOperationException();
    }
  }

  private static final class AttributeGrouperFunction extends SplitIssueRecorder implements StructureGenerator.Grouper.GrouperFunction {
    private final ExtensionService myExtensionService;
    private final AttributeSpec<?> mySpec;
    private final RowValues myValues;
    /**
     * Filled by the visitor in getGroups and read by wrapToComparable, so non-folder groups can be
     * ordered without loading their items again.
     */
    private final Map<ItemIdentity, Object> myGroupItemsCache = new HashMap<>();
    private final GetGroupsVisitor myGetGroupsVisitor;

    public AttributeGrouperFunction(ExtensionService extensionService,
                                    @Nullable RecordingItemChangeFilter changeFilter,
                                    @Nullable RecordingAttributeUpdateChecker updateChecker,
                                    AttributeSpec<?> spec, RowValues values)
    {
      super(changeFilter, updateChecker);
      myExtensionService = extensionService;
      mySpec = spec;
      myValues = values;

      myGetGroupsVisitor = new GetGroupsVisitor(myExtensionService, myGroupItemsCache);
    }

    @Override
    public Set<ItemIdentity> getGroups(@NotNull StructureRow row) {
      // Passes the row to the SplitIssueRecorder base, which holds the change filter and update
      // checker, before its value is read.
      record(row);
      Object value = myValues.get(row.getRowId(), mySpec);
      try {
        // An empty result means the value gave no group, so the row goes to NO_VALUE;
        // IllegalArgumentException from the visitor sends the row to UNSUPPORTED and is logged
        // under the key "no-group-for-value".
        final Set<ItemIdentity> groupIds = ExtendedValueTools.accept(value, myGetGroupsVisitor);
        return groupIds.isEmpty() ? Collections.singleton(NO_VALUE) : groupIds;
      } catch (IllegalArgumentException e) {
        considerateLogger.warn(
          "no-group-for-value",
          String.format("attribute value for spec '%s' is not supported", mySpec.toString())
        );
        return Collections.singleton(UNSUPPORTED);
      }
    }

    @Override
    public void createGroupRows(Set<ItemIdentity> groups, @NotNull ItemListBuilder builder) {
      boolean hasNotSupported = false;
      boolean hasNoValue = false;

      // Separates the two special groups from ordinary ones so only the ordinary ones are sorted.
      List<ItemIdentity> itemIds = new ArrayList<>(groups.size());
      for (ItemIdentity group : groups) {
        if (UNSUPPORTED.equals(group)) {
          hasNotSupported = true;
        } else if (NO_VALUE.equals(group)) {
            hasNoValue = true;
        } else itemIds.add(group);
      }

      // Ordinary groups are ordered with a collator for the Jira default locale, so text folders
      // sort by locale rules rather than by raw character codes.
      Locale locale = JiraConfigurationCache.getJiraDefaultLocale();
      Collator collator = Collator.getInstance(locale);
      TotalOrder totalOrder = TotalOrder.withCollator(collator);
      itemIds
        .stream()
        .map(itemId -> wrapToComparable(itemId, totalOrder))
        .sorted(TotalOrder.COMPARATOR)
        .map(TotalOrder.PayloadWrapper::getPayload)
        .forEach(builder::nextRow);

      // The special groups always come after the sorted ones, UNSUPPORTED first and NO_VALUE last.
      if (hasNotSupported)
        builder.nextRow(UNSUPPORTED);

      if (hasNoValue)
        builder.nextRow(NO_VALUE);
    }

    private TotalOrder.PayloadWrapper<ItemIdentity> wrapToComparable(ItemIdentity itemId, TotalOrder totalOrder) {
      // Text folders compare by their string id. Other groups compare by the order their item type
      // gives the cached item, which assumes getGroups cached that item and that the type is
      // expression-enabled, as the visitor ensures.
      if (CoreIdentities.isFolder(itemId) && itemId.isStringId()) {
        return totalOrder.wrap(itemId.getStringId(), itemId);
      } else {
        StructureItemType<?> itemType = myExtensionService.getStructureItemTypes().getItemType(itemId);
        assert itemType instanceof ExprEnabledStructureItemType;
        Object item = myGroupItemsCache.get(itemId);
        assert item != null;
        return totalOrder.wrap(((ExprEnabledStructureItemType) itemType).getOrder(item), itemId);
      }
    }

    @Override
    public boolean isExclusiveGroup(@NotNull ItemIdentity group) {
      // Only NO_VALUE is exclusive; rows can belong to several ordinary groups when the value is a
      // list.
      return NO_VALUE.equals(group);
    }
  }

  private static class GetGroupsVisitor implements ExtendedValueTools.ExtendedValueVisitor<Set<ItemIdentity>> {
    /**
     * Comments and worklogs are grouped by a text folder holding their display text, not by their
     * own identity.
     */
    private static final Set<String> TYPES_AS_FOLDERS = ImmutableSet.of(
      "com.almworks.jira.structure:type-comment",
      "com.almworks.jira.structure:type-worklog"
    );

    /**
     * Items of these types become group rows themselves, keeping their identity.
     */
    private static final Set<String> TYPES_AS_ITEMS = ImmutableSet.of(
      "com.almworks.jira.structure:type-folder",
      "com.almworks.jira.structure:type-group",
      "com.almworks.jira.structure:type-issue",
      "com.almworks.jira.structure:type-issue-link-type",
      "com.almworks.jira.structure:type-issuetype",
      "com.almworks.jira.structure:type-label",
      "com.almworks.jira.structure:type-cf-option",
      "com.almworks.jira.structure:type-priority",
      "com.almworks.jira.structure:type-project-component",
      "com.almworks.jira.structure:type-project",
      "com.almworks.jira.structure:type-sd-request-type",
      "com.almworks.jira.structure:type-resolution",
      "com.almworks.jira.structure:type-sprint",
      "com.almworks.jira.structure:type-status",
      "com.almworks.jira.structure:type-user",
      "com.almworks.jira.structure:type-version",
      "com.almworks.jira.structure:type-insight-object"
    );

    private final ExtensionService myExtensionService;
    private final Map<ItemIdentity, Object> myGroupItemsCache;

    private GetGroupsVisitor(ExtensionService extensionService, Map<ItemIdentity, Object> itemCache) {
      myExtensionService = extensionService;
      myGroupItemsCache = itemCache;
    }

    @Override
    public Set<ItemIdentity> visitNull() {
      // A null value yields no groups, which getGroups turns into NO_VALUE.
      return Collections.emptySet();
    }

    @Override
    public Set<ItemIdentity> visitNumber(@NotNull Number number) {
      // Doubles and Floats keep their fraction; every other Number goes through longValue, which
      // drops any fraction. Examples: 2.50 becomes "2.5"; 100L strips to 1E+2, and toPlainString
      // prints "100".
      BigDecimal decimal = number instanceof Double || number instanceof Float
        ? BigDecimal.valueOf(number.doubleValue())
        : BigDecimal.valueOf(number.longValue());
      return singleFolder(decimal.stripTrailingZeros().toPlainString());
    }

    @Override
    public Set<ItemIdentity> visitString(@NotNull String string) {
      return singleFolder(string);
    }

    @Override
    public Set<ItemIdentity> visitBoolean(@NotNull Boolean bool) {
      // Produces the folders "true" or "false".
      return singleFolder(Boolean.toString(bool));
    }

    @Override
    public Set<ItemIdentity> visitItemIdentity(@NotNull ItemIdentity itemId) {
      StructureItemType<?> itemType = myExtensionService.getStructureItemTypes().getItemType(itemId);

      // A type that is not registered, or not expression-enabled, fails the instanceof check and
      // gives UNSUPPORTED.
      if (!isItemTypeSupported(itemId.getItemType(), itemType))
        return Collections.singleton(UNSUPPORTED);

      // If accessItem returns null, computeIfAbsent stores nothing, so a later row with the same
      // identity tries to load it again; an item that cannot be loaded produces no group.
      final Object item = myGroupItemsCache.computeIfAbsent(itemId, itemType::accessItem);
      if (item == null)
        return Collections.emptySet();

      // The cast holds because isItemTypeSupported already required an
      // ExprEnabledStructureItemType.
      if (TYPES_AS_FOLDERS.contains(itemId.getItemType())) {
        final String text = ((ExprEnabledStructureItemType) itemType).getDisplayText(item);
        return singleFolder(text);
      }

      return Collections.singleton(itemId);
    }

    @Override
    public Set<ItemIdentity> visitList(@NotNull List<?> list) {
      // Each element is visited recursively and the results are merged into one set, so duplicate
      // groups collapse. An empty list gives NO_VALUE, and an unsupported element adds UNSUPPORTED
      // next to the others.
      return list.stream()
        .flatMap(o -> ExtendedValueTools.accept(o, this).stream())
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
    }

    @Override
    public Set<ItemIdentity> visitMap(@NotNull Map<?, ?> map) {
      // Map values never produce groups.
      return Collections.emptySet();
    }

    private Set<ItemIdentity> singleFolder(String value) {
      // Text longer than 189 characters is cut to 186 characters plus "...", so a 200-character
      // value becomes a 189-character folder name; blank text produces no group.
      String text = StringUtils.abbreviate(value, 189);
      if (StringUtils.isNotBlank(text)) {
        ItemIdentity folderId = CoreIdentities.textFolder(text);
        return Collections.singleton(folderId);
      }
      return Collections.emptySet();
    }

    private boolean isItemTypeSupported(String itemTypeKey, StructureItemType<?> itemType) {
      // Both conditions are needed: the type object must be expression-enabled for display text
      // and ordering, and its key must be in one of the two sets.
      return itemType instanceof ExprEnabledStructureItemType
        && (TYPES_AS_FOLDERS.contains(itemTypeKey) || TYPES_AS_ITEMS.contains(itemTypeKey));
    }

  }
}
