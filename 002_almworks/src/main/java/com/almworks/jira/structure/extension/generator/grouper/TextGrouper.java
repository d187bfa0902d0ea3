/*
 * Groups the rows of a generated structure by the text value of one configured attribute, putting
 * each row into a single folder named after its value or into a shared no-value folder. The
 * attribute is stored as a serialized RestAttributeSpec under the parameter "attribute" and edited
 * through the form key "attributeJson". createGrouperFunction resolves the spec and loads values
 * for the preview forest's roots. For description and environment, issue rows are read from the
 * search index and the other roots through the attribute service, with the two sources merged. The
 * returned function records each row it groups and emits folders sorted by the JIRA default
 * locale, with no-value last.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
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
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.jira.structure.util.JiraConfigurationCache;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.generator.SplitIssueRecorder;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.almworks.structure.commons.lucene.reader.LaSingleValueReader;
import com.almworks.structure.commons.util.AttributeUtil;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.lang.Pair;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.LongFunction;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextGrouper extends AbstractGenerator.Grouper {
  private static final Logger logger = LoggerFactory.getLogger(TextGrouper.class);

  /**
   * Group for rows whose value is null or blank; createGroupRows always places it after the text
   * folders.
   */
  public static final ItemIdentity NO_VALUE = CoreIdentities.i18nFolder("s.ext.gen.grouper.attrtext.no-value");
  private static final Set<ItemIdentity> NO_VALUE_SET = Collections.singleton(NO_VALUE);

  private final StructureAttributeService myAttributeService;
  private final StructurePluginHelper myHelper;
  private final StructureLuceneHelper myLuceneHelper;
  private final ObjectMapper myObjectMapper = StructureUtil.withUnknownPropertiesMapper();
  private final GreenHopperIntegration myGreenHopperIntegration;

  public TextGrouper(StructureAttributeService attributeService, StructurePluginHelper helper, StructureLuceneHelper luceneHelper, GreenHopperIntegration greenHopperIntegration) {
    myAttributeService = attributeService;
    myHelper = helper;
    myLuceneHelper = luceneHelper;
    myGreenHopperIntegration = greenHopperIntegration;
  }

  @Nullable
  @Override
  public List<GeneratorPreset> getPresets() {
    // Only the sprint field is offered; when the integration returns no field, addField skips it
    // and getResult yields null.
    return new FieldPresetsBuilder(myHelper.getI18n())
      .addField(myGreenHopperIntegration.getSprintCustomField(), "sprint")
      .getResult();
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    form.put("attributeJson", "{}");
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    Parameters params = getParams(parameters);
    // Converts the stored spec back to JSON for the form, and uses an empty JSON object when no
    // attribute is stored.
    form.put("attributeJson", params.attribute == null ? "{}" : StructureUtil.toJson(params.attribute, myObjectMapper));
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) throws GeneratorUnavailableException {
    I18nHelper i18n = myHelper.getI18n();
    Parameters p = new Parameters();

    RestAttributeSpec spec = StructureUtil.fromJson(StructureUtil.getSingleParameter(form, "attributeJson"), RestAttributeSpec.class, myObjectMapper);
    // An unparseable spec records a form error, but the map is still built with a null attribute,
    // for which createGrouperFunction returns null.
    if (spec == null) {
      errors.addError("attributeJson", i18n.getText("s.ext.gen.param.error.attribute"));
    }
    p.attribute = spec;

    Map<String, Object> params = StructureUtil.toMap(p, myObjectMapper);
    // Replaces a null conversion result with an empty map so the method keeps its non-null return.
    if (params == null) {
      params = Collections.emptyMap();
    }
    return params;
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    Parameters params = getParams(parameters);
    summaryParameters.put("attributeJson", params.attribute == null ? "{}" : StructureUtil.toJson(params.attribute, myObjectMapper));
    summaryParameters.put("attribute", "{attribute}");
  }

  @Nullable
  @Override
  public GrouperFunction createGrouperFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context) {
    Parameters params = getParams(parameters);
    // Without a stored attribute there is nothing to group by, so no function is created.
    if (params == null || params.attribute == null)
      return null;

    String formatId = params.attribute.format;
    // A missing format id falls back to TEXT, while an unknown id makes getStandardFormat return
    // null, which is logged and yields no function.
    ValueFormat<?> format = formatId == null ? ValueFormat.TEXT : ValueFormat.getStandardFormat(formatId);
    if (format == null) {
      logger.warn("format not found: " + formatId);
      return null;
    }

    // Groups are built from strings, so a format whose value class is not String is rejected here.
    if (!String.class.equals(format.getValueClass())) {
      logger.warn("format " + format + " cannot be used for grouping");
      return null;
    }

    String attributeId = params.attribute.id;
    AttributeSpec<String> spec;
    try {
      // Invalid id or parameters surface as IllegalArgumentException from the constructor; the
      // message is logged and grouping is disabled.
      spec = new AttributeSpec(attributeId, format, params.attribute.params);
    } catch (IllegalArgumentException e) {
      logger.warn(e.getMessage());
      return null;
    }

    ItemForest forest = context.previewForest();
    // For description and environment, removeNonIssues shrinks this array in place, so the
    // attribute service below sees only the remaining non-issue roots.
    LongArray roots = forest.getForest().getRoots();

    RecordingItemChangeFilter changeFilter = null;
    RowValues indexValues = null;
    if ("description".equals(attributeId) || "environment".equals(attributeId)) {
      // try to read from index
      LongArray issueRows = removeNonIssues(roots, forest);
      indexValues = bulkReadDescriptionOrEnvironmentFromIndex(spec, context, forest, issueRows);
      // The recording change filter is registered with the context and also handed to the
      // function, which receives it as its recorder.
      changeFilter = BasicItemChangeFilter.createRecording();
      context.addItemChangeFilter(changeFilter);
    }

    RowValues attrValues = null;
    RecordingAttributeUpdateChecker updateChecker = null;
    // Skipped when every root was moved to issueRows (or there were none), leaving attrValues and
    // updateChecker null.
    if (!roots.isEmpty()) {
      Pair<RowValues, RecordingAttributeUpdateChecker> pair = GenerationUtil.getValuesFromSubjectForest(context, spec, roots, myAttributeService);
      attrValues = pair.first();
      updateChecker = pair.second();
    }

    RowValues values;
    // Picks the value source: for example, a forest of only issues with attribute description
    // gives index values only, while a mixed forest gives both, which are merged.
    if (indexValues == null && attrValues == null) {
      values = RowValues.EMPTY;
    } else if (indexValues == null) {
      values = attrValues;
    } else if (attrValues == null) {
      values = indexValues;
    } else {
      values = new MergedRowValues(indexValues, attrValues);
    }

    return new AttributeTextFunction(changeFilter, updateChecker, spec, values);
  }

  /**
   * removes all issue rows from {@code rows}, returns them in a separate array.
   */
  private static LongArray removeNonIssues(LongArray rows, ItemForest forest) {
    // Partitions in place from the end, swapping each issue row to the tail. Example: [A(issue),
    // B, C(issue)] starts with lastNonIssue 2. C stays and lastNonIssue drops to 1. A is swapped
    // with B, giving [B, A, C] and lastNonIssue 0. The tail [A, C] is returned and rows becomes
    // [B].
    int lastNonIssue = rows.size() - 1;
    for (int i = rows.size() - 1; i >= 0; i--) {
      if (CoreIdentities.isIssue(forest.getRow(rows.get(i)).getItemId())) {
        if (i != lastNonIssue) {
          rows.swap(i, lastNonIssue);
        }
        lastNonIssue--;
      }
    }
    // The tail is copied before removeRange truncates the array it comes from.
    LongArray issueRowsArray = new LongArray(rows.subList(lastNonIssue + 1, rows.size()));
    rows.removeRange(lastNonIssue + 1, rows.size());
    return issueRowsArray;
  }

  private RowValues bulkReadDescriptionOrEnvironmentFromIndex(AttributeSpec<String> spec, GenerationContext context, ItemForest forest, LongList issueRows) {
    // Resolves the index field id for the chosen system field; the spec id is only ever
    // description or environment here.
    String fieldId = ("description".equals(spec.getId())
      ? SystemSearchConstants.forDescription()
      : SystemSearchConstants.forEnvironment()).getFieldId();
    assert fieldId != null : spec;
    LaSingleValueReader<String> reader = new LaSingleValueReader(fieldId, La.self());

    // Values are collected in the map from the context's issue cache, filled from the index for
    // issueRows, and exposed as row values for spec.
    LongObjHppcOpenHashMap<String> values = GeneratorUtil.getIssueCache(context, null, null);
    GeneratorUtil.readIssueFieldsFromIndex(issueRows, forest, reader, myLuceneHelper, values, null);
    return new SingleAttributeRowValues<>(spec, forest, values);
  }

  @Nullable
  @Override
  public String getSemanticLabel(@NotNull Map<String, Object> parameters) {
    return null;
  }

  private Parameters getParams(@NotNull Map<String, Object> parameters) {
    // Deserializes the stored map with the shared mapper; createGrouperFunction handles a null
    // result.
    return StructureUtil.fromMap(parameters, Parameters.class, myObjectMapper);
  }

  @XmlRootElement
  public static final class Parameters {
    @XmlElement public RestAttributeSpec attribute;

    /**
     * Builds parameters from a spec in the same shape that buildParametersFromForm stores and
     * createGrouperFunction reads.
     */
    public static Parameters of(AttributeSpec<String> spec) {
      Parameters parameters = new Parameters();
      parameters.attribute = RestAttributeSpec.toRest(spec);
      return parameters;
    }
  }

  private final class MergedRowValues implements RowValues {
    private final RowValues myIndexValues;
    private final RowValues myAttrValues;

    public MergedRowValues(RowValues indexValues, RowValues attrValues) {
      myIndexValues = indexValues;
      myAttrValues = attrValues;
    }

    @Nullable
    @Override
    public <T> LoadedValue<T> getLoadedValue(@Nullable Long key, @Nullable AttributeSpec<T> attribute) {
      // Index values take precedence; the attribute service values are consulted only when the
      // index has no loaded value for the row.
      LoadedValue<T> value = myIndexValues.getLoadedValue(key, attribute);
      if (value != null)
        return value;
      return myAttrValues.getLoadedValue(key, attribute);
    }

    @Override
    public void consume(Function<AttributeSpec<?>, BiConsumer<LongSizedIterable, LongFunction<LoadedValue<?>>>> consumer) {
      // TODO implement me?
      throw new UnsupportedOperationException();
    }
  }

  private final class AttributeTextFunction extends SplitIssueRecorder implements GrouperFunction {
    private final AttributeSpec<?> mySpec;
    private final RowValues myValues;

    public AttributeTextFunction(@Nullable RecordingItemChangeFilter changeFilter, @Nullable RecordingAttributeUpdateChecker updateChecker, AttributeSpec<?> spec, RowValues values) {
      super(changeFilter, updateChecker);
      mySpec = spec;
      myValues = values;
    }

    @Override
    public Set<ItemIdentity> getGroups(@NotNull StructureRow row) {
      // Recording happens before the value lookup, so rows that end up in the no-value group are
      // recorded as well.
      record(row);
      Object value = myValues.get(row.getRowId(), mySpec);
      if (value != null) {
        // Values longer than 189 characters are cut to 189 including the commons-lang ellipsis; an
        // empty or whitespace-only string falls through to the no-value group.
        String str = StringUtils.abbreviate(String.valueOf(value), 189);
        if (StringUtils.isNotBlank(str)) {
          return Collections.singleton(CoreIdentities.textFolder(str));
        }
      }
      return NO_VALUE_SET;
    }

    @Override
    public void createGroupRows(Set<ItemIdentity> groups, @NotNull ItemListBuilder builder) {
      boolean hasNoValue = false;
      List<String> values = new ArrayList<>(groups.size());

      for (ItemIdentity group : groups) {
        if (NO_VALUE.equals(group)) {
          hasNoValue = true;
          continue;
        }
        // Drops the first character of the group's string id and keeps the remainder as the text
        // that is passed back to textFolder when rows are built.
        values.add(group.getStringId().substring(1));
      }

      Locale locale = JiraConfigurationCache.getJiraDefaultLocale();
      // Sorting uses the collator for the JIRA default locale, so the folder order follows that
      // locale's rules rather than raw character codes.
      Collator collator = Collator.getInstance(locale);
      Collections.sort(values, collator);

      for (String value : values) {
        builder.nextRow(CoreIdentities.textFolder(value));
      }

      if (hasNoValue) {
        builder.nextRow(NO_VALUE);
      }
    }

    @Override
    public boolean isExclusiveGroup(@NotNull ItemIdentity group) {
      // Every row gets exactly one group from getGroups, so each group is exclusive.
      return true;
    }
  }

  private class FieldPresetsBuilder {
    private final I18nHelper myI18N;
    private final List<GeneratorPreset> myResult = new ArrayList<>();

    FieldPresetsBuilder(I18nHelper i18N) {
      myI18N = i18N;
    }

    /**
     * Uses the field id itself as the label key.
     */
    public FieldPresetsBuilder addField(@Nullable Field field) {
      if (field == null)
        return this;
      return addField(field, field.getId());
    }


    public FieldPresetsBuilder addField(@Nullable Field field, @NotNull String labelKey) {
      if (field == null)
        return this;
      // Label and tooltip keys share a prefix, for example labelKey "sprint" gives
      // "s.ext.gen.grouper.attrtext.preset.sprint" and the same key with ".tooltip" appended.
      String label = myI18N.getText("s.ext.gen.grouper.attrtext.preset." + labelKey);
      String tooltip = myI18N.getText("s.ext.gen.grouper.attrtext.preset." + labelKey + ".tooltip");
      // The preset stores the field as a text-format attribute under "attribute", the same key
      // that Parameters uses.
      AttributeSpec<String> fieldSpec = AttributeUtil.convertIssueFieldIdToAttributeSpec(field.getId(), ValueFormat.TEXT);
      myResult.add(new GeneratorPreset(label, tooltip, mapOf("attribute", RestAttributeSpec.toRest(fieldSpec))));
      return this;
    }

    @Nullable
    public List<GeneratorPreset> getResult() { return myResult.isEmpty() ? null : myResult; }
  }
}
