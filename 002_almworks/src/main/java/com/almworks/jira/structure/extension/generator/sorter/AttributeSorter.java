/*
 * Sorts structure rows by the value of one attribute, and builds the presets, form values and
 * summary values that describe that sort. Sort settings travel as a parameter map that converts to
 * and from the Parameters bean: an attribute spec plus an optional locale tag. getCompareFunction
 * collects the visible rows in the requested level range and splits them into issue rows and other
 * rows. Issue rows are read from the Lucene index through a per-field reader, backed by an issue
 * cache kept in the generation context, and other rows are read through the attribute service.
 * Every value is wrapped in a collator-based TotalOrder and stored in a row-id map, which
 * ValueCompareFunction then consults while it records each compared row.
 */
package com.almworks.jira.structure.extension.generator.sorter;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.GeneratorPreset;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.generator.util.GenerationUtil;
import com.almworks.jira.structure.api.generator.util.RecordingAttributeUpdateChecker;
import com.almworks.jira.structure.api.generator.util.RecordingItemChangeFilter;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.util.TotalOrder;
import com.almworks.jira.structure.extension.attribute.EnumCustomFieldOrderProvider;
import com.almworks.jira.structure.extension.attribute.IssueFieldOrderProvider;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.jira.structure.extension.query.CustomFieldContextQueryBuilder;
import com.almworks.jira.structure.row.RowUtil;
import com.almworks.jira.structure.util.JiraConfigurationCache;
import com.almworks.jira.structure.util.LocaleHelper;
import com.almworks.structure.commons.generator.SplitIssueRecorder;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.almworks.structure.commons.lucene.reader.BasicReaders;
import com.almworks.structure.commons.lucene.reader.CachedLaMultiValueReader;
import com.almworks.structure.commons.lucene.reader.CachedLaSingleValueReader;
import com.almworks.structure.commons.lucene.reader.IssueIndexReader;
import com.almworks.structure.commons.lucene.reader.LaSingleValueReader;
import com.almworks.structure.commons.lucene.reader.LuceneFunc;
import com.almworks.structure.commons.lucene.reader.SingleValueReader;
import com.almworks.structure.commons.util.AttributeUtil;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueKey;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.TextCustomFieldType;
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
import com.atlassian.jira.issue.customfields.searchers.ExactNumberSearcher;
import com.atlassian.jira.issue.customfields.searchers.NumberRangeSearcher;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.lang.Pair;
import com.atlassian.query.Query;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeSorter extends AbstractGenerator implements StructureGenerator.Sorter {
  private static final Logger logger = LoggerFactory.getLogger(AttributeSorter.class);

  /**
   * Type key of the rank custom field; isRankField matches it so that field never becomes a
   * preset.
   */
  private static final String RANK_CUSTOM_FIELD_KEY = "com.pyxis.greenhopper.jira:gh-lexo-rank";

  private final StructureAttributeService myAttributeService;
  private final FieldManager myFieldManager;
  private final CustomFieldManager myCustomFieldManager;
  private final StructurePluginHelper myHelper;
  private final StructureLuceneHelper myLuceneHelper;
  /**
   * Shared by getParams and buildParametersFromForm, so the parameter map and the form JSON go
   * through the same mapper settings.
   */
  private final ObjectMapper myObjectMapper = StructureUtil.withUnknownPropertiesMapper();
  /**
   * Keyed by attribute id for the built-in fields. Suppliers are stored because each reader is
   * stateful: readIssues loads values that getValue and mergeValuesInto later use. getIndexReader
   * therefore creates a fresh reader for every compare function.
   */
  private final Map<String, Supplier<IssueIndexReader>> myBuiltInIndexReaders = ImmutableMap.<String, Supplier<IssueIndexReader>>builder()
    .put("key", IssueKeyOrderReader::new)
    .put("issuekey", IssueKeyOrderReader::new)
    .put("project", () -> new ProjectOrderReader("projid"))
    .put("issuetype", IssueTypeOrderReader::new)
    .put("status", StatusOrderReader::new)
    .put("priority", PriorityOrderReader::new)
    .put("resolution", ResolutionOrderReader::new)
    .put("components", ComponentOrderReader::new)
    .put("versions", () -> new VersionOrderReader("version"))
    .put("fixVersions", () -> new VersionOrderReader("fixfor"))
    .put("assignee", () -> new UserOrderReader("issue_assignee", LuceneFunc.PARSE_ASSIGNEEID))
    .put("reporter", () -> new UserOrderReader("issue_author", LuceneFunc.PARSE_REPORTERID))
    .put("creator", () -> new UserOrderReader("issue_creator", LuceneFunc.PARSE_CREATORID))
    .put("labels", () -> new BasicReaders.MultiStringValueReader("labels"))
    .put("workratio", () -> new BasicReaders.PositiveLongValueReader("workratio"))
    .put("watches", () -> new BasicReaders.NtLongValueReader("issue_watches"))
    .put("votes", () -> new BasicReaders.NtLongValueReader("issue_votes"))
    .put("timeoriginalestimate", () -> new BasicReaders.TimeTrackingReader("timeoriginalestimate"))
    .put("timeestimate", () -> new BasicReaders.TimeTrackingReader("timeestimate"))
    .put("timespent", () -> new BasicReaders.TimeTrackingReader("timespent"))
    .put("created", () -> new TimestampReader("created"))
    .put("updated", () -> new TimestampReader("updated"))
    .put("resolutiondate", () -> new TimestampReader("resolutiondate"))
    .put("duedate", () -> new LocalDateAsTimestampReader("duedate"))
    .put("summary", () -> new BasicReaders.StringValueReader("summary"))
    .put("description", () -> new BasicReaders.StringValueReader("description"))
    .put("environment", () -> new BasicReaders.StringValueReader("environment"))
    .build();
  /**
   * Field ids whose presets get "desc": true in buildFieldSpec; custom version fields are handled
   * separately by isCustomVersionField.
   */
  private final Set<String> myPresetDescendingSortOrder = ImmutableSet.<String>builder()
    .add("fixVersions")
    .add("versions")
    .build();
  /**
   * Preset parameter maps per field id, filled through computeIfAbsent in getPresets so each
   * field's map is built once per sorter instance; entries are never removed.
   */
  private final Map<String, Map<String, Object>> myFieldSpecCache = new ConcurrentHashMap<>();

  public AttributeSorter(StructureAttributeService attributeService, FieldManager fieldManager, CustomFieldManager customFieldManager, StructurePluginHelper helper, StructureLuceneHelper luceneHelper) {
    myAttributeService = attributeService;
    myFieldManager = fieldManager;
    myCustomFieldManager = customFieldManager;
    myHelper = helper;
    myLuceneHelper = luceneHelper;
  }

  /**
   * Returns null when the user's navigable fields cannot be loaded. Otherwise it returns one
   * preset for summary, for each field in IssueFieldOrderProvider.FIELD_ACCESSORS and for each
   * custom field, but never for the rank field.
   */
  @Nullable
  public List<GeneratorPreset> getPresets() {
    ApplicationUser user = StructureAuth.getUser();
    Set<NavigableField> fields;
    try {
      fields = myFieldManager.getAvailableNavigableFields(user);
    } catch (FieldException e) {
      logger.error("cannot get fields", e);
      return null;
    }

    I18nHelper i18n = myHelper.getI18n();
    List<GeneratorPreset> presets = new ArrayList<>(fields.size());
    for (NavigableField field : fields) {
      String fieldId = field.getId();
      if ("summary".equals(fieldId) || IssueFieldOrderProvider.FIELD_ACCESSORS.containsKey(fieldId) || fieldId.startsWith("customfield")) {
        if (isRankField(field)) continue; // exclude GH rank field
        // The preset title is the translated name when the field's name key is defined, and the
        // plain field name otherwise.
        presets.add(new GeneratorPreset(i18n.isKeyDefined(field.getNameKey()) ? i18n.getText(field.getNameKey()) : field.getName(), myFieldSpecCache.computeIfAbsent(fieldId, k -> buildFieldSpec(field))));
      }
    }

    return presets;
  }

  /**
   * Converts the field id to an ORDER-format spec and serializes it as Parameters. For example,
   * "fixVersions" gives the attribute map plus "desc": true. When toMap returns null the result is
   * an empty map, and that empty map is cached like any other.
   */
  private Map<String, Object> buildFieldSpec(NavigableField field) {
    String fieldId = field.getId();
    @SuppressWarnings("unchecked")
    AttributeSpec<? extends Comparable> spec = AttributeUtil.convertIssueFieldIdToAttributeSpec(fieldId, ValueFormat.ORDER);
    Map<String, Object> result = StructureUtil.toMap(Parameters.of(spec));
    if (result != null) {
      // presets generally sort ascending
      // exception 1: default sorting on fixVersions field etc is descending
      // exception 2: default sorting on version custom fields is descending
      boolean descending = myPresetDescendingSortOrder.contains(fieldId) || isCustomVersionField(field);
      if (descending) {
        // Copies the map before adding "desc", so the map produced by toMap is not modified.
        result = new HashMap<>(result);
        result.put("desc", true);
      }

      return result;
    }
    return Collections.emptyMap();
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    Parameters params = getParams(parameters);
    // An absent attribute is shown as "{}" and an absent locale as "default", so the form always
    // gets both keys.
    form.put("attributeJson", params.attribute == null ? "{}" : StructureUtil.toJson(params.attribute));
    form.put("locale", params.locale == null ? "default" : params.locale);
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    super.addDefaultFormParameters(form);
    // New forms start with an empty attribute JSON, on top of whatever defaults the base class
    // adds.
    form.put("attributeJson", "{}");
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    I18nHelper i18n = myHelper.getI18n();
    Parameters p = new Parameters();
    String attributeJson = StructureUtil.getSingleParameter(form, "attributeJson");
    RestAttributeSpec spec = StructureUtil.fromJson(attributeJson, RestAttributeSpec.class, myObjectMapper);
    if (spec == null) {
      errors.addError("attributeJson", i18n.getText("s.ext.gen.param.error.attribute"));
    }
    p.attribute = spec;
    // locale is optional
    final String localeTag = StructureUtil.getSingleParameter(form, "locale");
    if (localeTag != null && !localeTag.isEmpty()) {
      Locale locale = Locale.forLanguageTag(localeTag);
      // The tag must survive a round trip through Locale unchanged. "en-US" passes, but "EN-us" is
      // normalized to "en-US", no longer matches, and is reported as an error.
      if (locale == null || !locale.toLanguageTag().equals(localeTag)) {
        errors.addError("locale", i18n.getText("s.ext.gen.param.error.locale"));
      }
      p.locale = localeTag;
    }

    Map<String, Object> params = StructureUtil.toMap(p);
    // toMap can yield null, and this method must not return null, so an empty map stands in.
    if (params == null)
      params = Collections.emptyMap();
    return params;
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    Parameters params = getParams(parameters);
    summaryParameters.put("attributeJson", params.attribute == null ? "{}" : StructureUtil.toJson(params.attribute));
    // The literal "{attribute}" is passed as a placeholder next to the real JSON.
    summaryParameters.put("attribute", "{attribute}");
  }

  /**
   * Offers the locales that string collation can use, as listed for the given current locale.
   */
  public List<LocaleHelper.LocaleDescription> getLocales(Locale currentLocale) {
    return LocaleHelper.getCollatableLocales(currentLocale);
  }

  @Nullable
  @Override
  public ApplicabilityChecker getApplicabilityChecker(@NotNull Map<String, Object> parameters, @NotNull Context context) {
    return null;
  }

  @Nullable
  @Override
  public CompareFunction getCompareFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context) {
    Parameters params = getParams(parameters);
    if (params == null || params.attribute == null) return null;
    String formatId = params.attribute.format;
    // A spec without a format sorts by ORDER values, which is also the only format getIndexReader
    // can serve from the index.
    ValueFormat<?> format = formatId == null ? ValueFormat.ORDER : ValueFormat.getStandardFormat(formatId);
    if (format == null) {
      logger.warn("format not found: " + formatId);
      return null;
    }
    Class<?> valueClass = format.getValueClass();
    // Number is allowed explicitly because the Number class itself does not implement Comparable,
    // although its common subclasses do.
    if (!Comparable.class.isAssignableFrom(valueClass) && !Number.class.equals(valueClass)) {
      logger.warn("format " + format + " cannot be used for sorting");
      return null;
    }
    AttributeSpec<?> spec;
    try {
      spec = new AttributeSpec<>(params.attribute.id, format, params.attribute.params);
    } catch (IllegalArgumentException e) {
      logger.warn(e.getMessage());
      return null;
    }
    LongList neededRows = getNeededRows(context, parameters);
    if (neededRows.isEmpty())
      return null; // cannot sort nothing anyway

    // Sized for the worst case, where every needed row gets an entry.
    LongObjHppcOpenHashMap<TotalOrder.ValueWrapper> compareMap = LongObjHppcOpenHashMap.createForAdd(neededRows.size());
    @SuppressWarnings({"unchecked", "rawtypes"})
    TotalOrder order = TotalOrder.withCollatorStringComparison(getLocale(params), 0);
    IssueIndexReader indexReader = getIndexReader(spec);
    RecordingItemChangeFilter changeFilter = null;
    RecordingAttributeUpdateChecker updateChecker = null;
    // A non-null reader means the attribute is an ORDER value for a built-in field or a supported
    // custom field type.
    if (indexReader != null) {
      // issue rows are read from the index, other rows through the attribute service
      LongArray issueRows = new LongArray(neededRows.size());
      LongArray otherRows = new LongArray();
      splitRows(context, neededRows, issueRows, otherRows);
      if (!issueRows.isEmpty()) {
        // The recording filter is registered with the context and later handed to
        // ValueCompareFunction only when issue values came from the index.
        changeFilter = BasicItemChangeFilter.createRecording();
        context.addItemChangeFilter(changeFilter);
        Query filterQuery = getFilterQuery(spec);
        fillCompareMapFromIndex(order, issueRows, context, indexReader, filterQuery, compareMap);
      }
      if (!otherRows.isEmpty()) {
        // Rows that are not issues cannot be read from the issue index, so they always go through
        // the attribute service, even when an index reader exists.
        updateChecker = fillCompareMapWithAttributeValuesReturnUpdateChecker(otherRows, spec, compareMap, order, context);
      }
    } else {
      // With no index reader, every needed row, issue or not, is read through the attribute
      // service.
      updateChecker = fillCompareMapWithAttributeValuesReturnUpdateChecker(neededRows, spec, compareMap, order, context);
    }

    // "desc" is read from the raw parameter map, not from Parameters. The resulting flag reaches
    // ValueCompareFunction as its nulls-last setting.
    boolean ascending = !StructureUtil.getSingleParameterBoolean(parameters, "desc");
    return new ValueCompareFunction(compareMap, ascending, changeFilter, updateChecker);
  }

  private RecordingAttributeUpdateChecker fillCompareMapWithAttributeValuesReturnUpdateChecker(LongList rows, AttributeSpec<?> spec, LongObjHppcOpenHashMap<TotalOrder.ValueWrapper> compareMap, TotalOrder order, @NotNull GenerationContext context) {
    // Reads the values from the subject forest and returns the checker that records which
    // attribute values were used, so the compare function can hold on to it.
    Pair<RowValues, RecordingAttributeUpdateChecker> valuesCheckerPair = GenerationUtil.getValuesFromSubjectForest(context, spec, rows, myAttributeService);
    fillCompareMap(order, rows, valuesCheckerPair.first(), spec, compareMap);
    return valuesCheckerPair.second();
  }

  private LongList getNeededRows(GenerationContext context, Map<String, Object> parameters) {
    // Levels are 1-based: a root row has depth 0 and level 1. The defaults cover every level; for
    // example, from=2 and to=3 keep only rows at depths 1 and 2.
    int levelFrom = StructureUtil.nn(StructureUtil.getSingleParameterInteger(parameters, "from"), 1);
    int levelTo = StructureUtil.nn(StructureUtil.getSingleParameterInteger(parameters, "to"), Integer.MAX_VALUE);
    ItemForest itemForest = context.previewForest();
    Forest forest = itemForest.getForest();
    LongArray buffer = new LongArray(forest.size());
    for (int i = 0, n = forest.size(); i < n; i++) {
      int level = forest.getDepth(i) + 1;
      if (level >= levelFrom && level <= levelTo) {
        StructureRow row = itemForest.getRow(forest.getRow(i));
        // Rows that fail RowUtil.isVisibleItem get no compare-map entry and are treated as missing
        // values when compared.
        if (RowUtil.isVisibleItem(row)) {
          buffer.add(row.getRowId());
        }
      }
    }
    return buffer;
  }

  private void splitRows(@NotNull GenerationContext context, LongList neededRows, LongArray issueRows, LongArray otherRows) {
    ItemForest itemForest = context.previewForest();
    itemForest.scanAllRows(neededRows, row -> {
      // Decides by the row's item identity, so each needed row lands in exactly one of the two
      // lists.
      if (CoreIdentities.isIssue(row.getItemId()))
        issueRows.add(row.getRowId());
      else
        otherRows.add(row.getRowId());
    });
  }

  @Nullable
  private Query getFilterQuery(AttributeSpec<?> spec) {
    // Only custom field specs get a context query; built-in fields are read without a filter.
    if ("customfield".equals(spec.getId())) {
      CustomField field = getCustomField(spec);
      return field == null ? null : CustomFieldContextQueryBuilder.build(field);
    }
    return null;
  }

  /**
   * Creates a new IssueIndexReader for an attribute spec, or returns null if the values
   * cannot be read from the index.
   */
  @Nullable
  private IssueIndexReader getIndexReader(AttributeSpec<?> spec) {
    // Only ORDER values are produced by the index readers; any other format is read through the
    // attribute service.
    if (spec.getFormat() != ValueFormat.ORDER)
      return null;
    Supplier<IssueIndexReader> indexReader = myBuiltInIndexReaders.get(spec.getId());
    if (indexReader != null)
      return indexReader.get();
    if ("customfield".equals(spec.getId())) {
      CustomField field = getCustomField(spec);
      // A spec whose field id is missing or unknown yields no reader, so the rows fall back to the
      // attribute service.
      return field != null ? getCustomFieldReader(field) : null;
    }
    return null;
  }

  private IssueIndexReader getCustomFieldReader(@NotNull CustomField field) {
    // Index field names are "customfield_" followed by the numeric id, for example
    // "customfield_10010" for id 10010.
    String indexField = "customfield_" + field.getIdAsLong();
    CustomFieldType type = field.getCustomFieldType();
    // The first matching branch wins, so the order of these type checks decides which reader a
    // type gets. A null type or a skipped type returns null before any check.
    if (type == null || shouldSkipIndexReading(type)) {
      return null;
    } else if (type instanceof NumberCFType) {
      return new BasicReaders.DoubleReader(indexField);
    } else if (type instanceof DateCFType) {
      return new BasicReaders.LocalDateAsDateReader(indexField);
    } else if (type instanceof DateTimeCFType) {
      return new BasicReaders.DateReader(indexField);
    } else if (type instanceof SelectCFType) {
      return new OptionOrderReader(indexField);
    } else if (type instanceof ProjectCFType) {
      return new ProjectOrderReader(indexField);
    } else if (type instanceof UserCFType) {
      return new UserOrderReader(indexField);
    } else if (type instanceof CascadingSelectCFType) {
      return new CascadeOrderReader(indexField);
    } else if (type instanceof MultiSelectCFType) {
      return new MultiOptionOrderReader(indexField);
    } else if (type instanceof MultiUserCFType) {
      return new MultiUserOrderReader(indexField);
    } else if (type instanceof VersionCFType) {
      return new VersionOrderReader(indexField);
    } else if (type instanceof MultiGroupCFType || type instanceof LabelsCFType) {
      return new BasicReaders.MultiStringValueReader(indexField);
    } else if (type instanceof TextCustomFieldType) {
      return new BasicReaders.StringValueReader(indexField);
    }

    // Types not matched above can still be read as doubles when the field is searched with a
    // number searcher.
    CustomFieldSearcher searcher = field.getCustomFieldSearcher();
    if (searcher instanceof NumberRangeSearcher || searcher instanceof ExactNumberSearcher)
      return new BasicReaders.DoubleReader(indexField);

    return null;
  }

  private boolean shouldSkipIndexReading(CustomFieldType<?, ?> customFieldType) {
    // Custom field types whose key starts with this prefix are never read from the index; their
    // values come from the attribute service.
    return customFieldType.getKey().startsWith("com.innovalog.jmcf.jira-misc-custom-fields:calculated");
  }

  @Nullable
  private CustomField getCustomField(AttributeSpec<?> spec) {
    long fieldId = spec.getParams().getLong("fieldId");
    // A spec without a "fieldId" parameter reads as 0, which means no field.
    if (fieldId == 0) return null;
    return myCustomFieldManager.getCustomFieldObject(fieldId);
  }

  private void fillCompareMapFromIndex(TotalOrder order, LongArray rows, GenerationContext context, IssueIndexReader indexReader, Query filterQuery, LongObjHppcOpenHashMap<TotalOrder.ValueWrapper> map) {
    // The issue cache lives in the generation context, so values read here are reused by later
    // calls that share the context.
    LongObjHppcOpenHashMap<Object> cache = GeneratorUtil.getIssueCache(context, null, null);
    ItemForest itemForest = context.previewForest();

    LongArray missingRows = null;
    if (cache.isEmpty()) {
      // With an empty cache every row is missing, and the reduce pass is skipped.
      missingRows = rows;
    } else {
      // The accumulator starts as null and is created only on the first uncached issue. If every
      // issue is cached, the result stays null and the method returns early.
      missingRows = itemForest.reduceOverRows(rows, null, (row, missing) -> {
        long issueId = row.getItemId().getLongId();
        if (cache.containsKey(issueId)) {
          // lget returns the value found by the preceding containsKey call on the same map, so the
          // two calls must stay in this order.
          map.put(row.getRowId(), order.wrap(wrapList(cache.lget())));
        } else {
          if (missing == null)
            missing = new LongArray();
          missing.add(row.getRowId());
        }
        return missing;
      });
    }
    if (missingRows == null)
      return;
    // Rows are mapped to issue ids before reading, so an issue that appears in several rows is
    // read from the index only once.
    LongOpenHashSet issues = LongOpenHashSet.createForAdd(missingRows.size());
    itemForest.scanAllRows(missingRows, row -> issues.add(row.getItemId().getLongId()));
    indexReader.readIssues(issues, filterQuery, myLuceneHelper);
    // Merging before filling the map stores the new values in the context cache for the next
    // caller.
    indexReader.mergeValuesInto(cache);
    itemForest.scanAllRows(missingRows, row -> {
      long issueId = row.getItemId().getLongId();
      // Unlike fillCompareMap, every missing row gets an entry here even when the index has no
      // value. compare0 treats such a null value the same as an absent entry.
      map.put(row.getRowId(), order.wrap(wrapList(indexReader.getValue(issueId))));
    });
  }

  private Object wrapList(Object value) {
    // Multi-value readers return lists, which are turned into a ComparableTuple so that the whole
    // list is wrapped as one value; other values pass through unchanged.
    return value instanceof List ? ComparableTuple.of((List)value) : value;
  }

  private void fillCompareMap(TotalOrder order, LongList rows, RowValues values, AttributeSpec<?> spec, LongObjHppcOpenHashMap<TotalOrder.ValueWrapper> map) {
    for (LongIterator ii : rows) {
      Object value = values.get(ii.value(), spec);
      // Rows whose value is null get no entry, which compare0 treats as a missing value.
      if (value != null) {
        map.put(ii.value(), order.wrap(value));
      }
    }
  }

  private Parameters getParams(@NotNull Map<String, Object> parameters) {
    // Converts the raw map through the sorter's mapper; getCompareFunction checks the result for
    // null.
    return StructureUtil.fromMap(parameters, Parameters.class, myObjectMapper);
  }

  private static Locale getLocale(Parameters parameters) {
    Locale locale = null;
    if (parameters.locale != null)
      locale = Locale.forLanguageTag(parameters.locale);
    if (locale == null)
      locale = JiraConfigurationCache.getJiraDefaultLocale();
    return locale;
  }

  private static boolean isRankField(NavigableField field) {
    if (field instanceof CustomField) {
      // Custom fields with a null type never count as rank fields, and neither do fields that are
      // not custom fields.
      CustomFieldType type = ((CustomField)field).getCustomFieldType();
      return type != null && RANK_CUSTOM_FIELD_KEY.equals(type.getKey());
    }
    return false;
  }

  private static boolean isCustomVersionField(NavigableField field) {
    if (field instanceof CustomField) {
      // True for both single- and multi-version custom field types, which buildFieldSpec sorts
      // descending like fixVersions.
      CustomFieldType type = ((CustomField)field).getCustomFieldType();
      return type != null && (CommonUtil.SINGLE_VERSION_CF_TYPE_KEY.equals(type.getKey()) || CommonUtil.MULTI_VERSION_CF_TYPE_KEY.equals(type.getKey()));
    }
    return false;
  }

  // parsers

  static class IssueKeyOrderReader extends SingleValueReader<ComparableTuple> {
    public IssueKeyOrderReader() {
      super("key");
    }

    /**
     * Splits a key into project key and issue number, so within one project, keys compare by the
     * numbers 9 and 10 rather than by the text "9" and "10". Null and malformed keys yield null.
     */
    @Override
    protected ComparableTuple convert(String value) {
      if (value != null) {
        try {
          IssueKey key = IssueKey.from(value);
          return ComparableTuple.of(key.getProjectKey(), key.getIssueNumber());
        } catch (IllegalArgumentException e) {
          return null;
        }
      }
      return null;
    }
  }

  static class ProjectOrderReader extends CachedLaSingleValueReader<String> {
    public ProjectOrderReader(String indexFieldName) {
      // Parses the stored project id and sorts by the project's name.
      super(indexFieldName, LuceneFunc.PARSE_PROJECT.supply(JiraFunc.PROJECT_NAME));
    }
  }

  static class IssueTypeOrderReader extends CachedLaSingleValueReader<String> {
    public IssueTypeOrderReader() {
      // Issue types are compared by their localized names.
      super("type", LuceneFunc.PARSE_ISSUE_TYPE.supply(JiraFunc.ISSUECONSTANT_NAME_LOCAL));
    }
  }

  static class StatusOrderReader extends CachedLaSingleValueReader<ComparableTuple> {
    public StatusOrderReader() {
      super("status", LuceneFunc.PARSE_STATUS.supply(new La<Status, ComparableTuple>() {
        @Override
        public ComparableTuple la(Status status) {
          if (status == null)
            return null;
          // Statuses order first by the sequence of their category and then by their own sequence
          // within it.
          return ComparableTuple.of(status.getStatusCategory().getSequence().longValue(), status.getSequence().longValue());
        }
      }));
    }
  }

  static class PriorityOrderReader extends CachedLaSingleValueReader<Long> {
    public PriorityOrderReader() {
      // Uses the negated priority sequence, so the sequence order is inverted.
      super("priority", LuceneFunc.PARSE_PRIORITY.supply(JiraFunc.NEGATED_ISSUECONSTANT_SEQUENCE));
    }
  }

  static class ResolutionOrderReader extends CachedLaSingleValueReader<Long> {
    public ResolutionOrderReader() {
      // An issue with no resolution gets Long.MIN_VALUE instead of null, so it keeps a value and
      // orders before every resolved issue rather than being treated as missing.
      super("resolution", La.notNull(LuceneFunc.PARSE_RESOLUTION.supply(JiraFunc.ISSUECONSTANT_SEQUENCE), Long.MIN_VALUE));
    }
  }

  static class UserOrderReader extends CachedLaSingleValueReader<String> {
    public UserOrderReader(String indexFieldName, La<String, String> parseUserId) {
      // parseUserId first turns the stored index text into a user id, which is then resolved to a
      // user and compared by user name.
      super(indexFieldName, parseUserId.supply(LuceneFunc.PARSE_USER).supply(JiraFunc.APPLICATION_USER_NAME));
    }

    public UserOrderReader(String indexFieldName) {
      // Used for custom fields whose index text is passed to user parsing without an extra parsing
      // step.
      this(indexFieldName, La.self());
    }
  }

  static class OptionOrderReader extends CachedLaSingleValueReader<Long> {
    public OptionOrderReader(String indexFieldName) {
      super(indexFieldName, LuceneFunc.PARSE_OPTION.supply(JiraFunc.OPTION_SEQUENCE));
    }
  }

  static class CascadeOrderReader extends CachedLaSingleValueReader<ComparableTuple> {
    public CascadeOrderReader(String indexFieldName) {
      // Reads the "_combined" variant of the custom field's index field.
      super(indexFieldName + "_combined", LuceneFunc.PARSE_CASCADE_OPTION.supply(EnumCustomFieldOrderProvider.CASCADE_COMPARABLE));
    }
  }

  static class ComponentOrderReader extends CachedLaMultiValueReader<String> {
    public ComponentOrderReader() {
      super("component", LuceneFunc.PARSE_COMPONENT.supply(JiraFunc.PROJECTCONSTANT_NAME));
    }
  }

  static class VersionOrderReader extends CachedLaMultiValueReader<ComparableTuple> {
    public VersionOrderReader(String indexFieldName) {
      // Multi-valued; each version is mapped to a comparable tuple, and the list of tuples is
      // wrapped as one ComparableTuple by wrapList.
      super(indexFieldName, LuceneFunc.PARSE_VERSION.supply(EnumCustomFieldOrderProvider.VERSION_COMPARABLE));
    }
  }

  static class MultiOptionOrderReader extends CachedLaMultiValueReader<Long> {
    public MultiOptionOrderReader(String indexFieldName) {
      super(indexFieldName, LuceneFunc.PARSE_OPTION.supply(JiraFunc.OPTION_SEQUENCE));
    }
  }

  static class MultiUserOrderReader extends CachedLaMultiValueReader<String> {
    public MultiUserOrderReader(String indexFieldName) {
      // Like UserOrderReader without an id parser, but it keeps every user of the field.
      super(indexFieldName, LuceneFunc.PARSE_USER.supply(JiraFunc.APPLICATION_USER_NAME));
    }
  }

  static class TimestampReader extends LaSingleValueReader<Timestamp> {
    public TimestampReader(String indexFieldName) {
      // Parsed dates are turned into Timestamps so every timestamp field compares values of the
      // same type.
      super(indexFieldName, LuceneFunc.PARSE_DATE.supply(LuceneFunc.DATE_TO_TIMESTAMP));
    }
  }

  static class LocalDateAsTimestampReader extends LaSingleValueReader<Timestamp> {
    public LocalDateAsTimestampReader(String indexFieldName) {
      super(indexFieldName);
    }

    @NotNull
    protected La<String, Timestamp> newLa() {
      // Due dates are stored as local dates; they are converted to a Date and then to a Timestamp
      // so they compare like created and updated.
      return LuceneFunc.PARSE_LOCAL_DATE.supply(LuceneFunc.localDateToDate()).supply(LuceneFunc.DATE_TO_TIMESTAMP);
    }
  }

  /**
   * Holds the row-id value map built by getCompareFunction, plus the optional change filter and
   * update checker that SplitIssueRecorder records against.
   */
  private static class ValueCompareFunction extends SplitIssueRecorder implements CompareFunction {
    private final LongObjMap<TotalOrder.ValueWrapper> myCompareMap;
    private final boolean myNullsLast;

    public ValueCompareFunction(LongObjMap<TotalOrder.ValueWrapper> compareMap, boolean nullsLast, @Nullable RecordingItemChangeFilter changeFilter, @Nullable RecordingAttributeUpdateChecker updateChecker) {
      super(changeFilter, updateChecker);
      myCompareMap = compareMap;
      myNullsLast = nullsLast;
    }

    @Override
    public int compare(@NotNull StructureRow row1, @NotNull StructureRow row2) {
      // Both rows are recorded before comparing, so every row the sort touches is reported,
      // including rows without a value.
      record(row1);
      record(row2);
      return compare0(row1, row2);
    }

    /**
     * An absent map entry and an entry wrapping null are treated alike. With nullsLast true and
     * only v1 missing, the result is 1, so row1 goes after row2. Two rows with no value compare
     * equal.
     */
    private int compare0(StructureRow row1, StructureRow row2) {
      TotalOrder.ValueWrapper v1 = myCompareMap.get(row1.getRowId());
      TotalOrder.ValueWrapper v2 = myCompareMap.get(row2.getRowId());
      if (v1 == v2)
        return 0;
      if (v1 == null)
        return myNullsLast ? 1 : -1;
      if (v2 == null)
        return myNullsLast ? -1 : 1;
      Object o1 = v1.getValue();
      Object o2 = v2.getValue();
      if (o1 == o2)
        return 0;
      if (o1 == null)
        return myNullsLast ? 1 : -1;
      if (o2 == null)
        return myNullsLast ? -1 : 1;
      // Values present on both sides are ordered by the TotalOrder comparator with the collator
      // chosen in getCompareFunction.
      return TotalOrder.COMPARATOR.compare(v1, v2);
    }
  }

  @XmlRootElement
  public static final class Parameters {
    @XmlElement
    public RestAttributeSpec attribute;
    @XmlElement
    @Nullable
    public String locale;

    /**
     * Builds parameters with no locale, so a preset sorts with Jira's default locale.
     */
    public static Parameters of(AttributeSpec<? extends Comparable> spec) {
      Parameters parameters = new Parameters();
      parameters.attribute = RestAttributeSpec.toRest(spec);
      return parameters;
    }
  }
}
