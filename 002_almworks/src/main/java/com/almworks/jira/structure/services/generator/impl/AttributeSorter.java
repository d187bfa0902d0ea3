/*
 * Sorts structure rows by the value of one attribute chosen in the generator parameters.
 * getCompareFunction reads the parameters, builds an AttributeSpec, collects the visible rows in
 * the requested level range, and works out one wrapped comparable value per row before any
 * comparison runs. For an ORDER-format attribute with a known index reader, issue rows take their
 * values from the Lucene index, through a cache kept in the context. All other rows take values
 * from the attribute service. The returned ValueCompareFunction only looks values up in that
 * precomputed map and records the compared rows. The form methods convert between a JSON attribute
 * spec plus a locale tag and the stored parameter map.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.AttributeTrail;
import com.almworks.jira.structure.api2g.attribute.RowValues;
import com.almworks.jira.structure.api2g.attribute.StructureAttributeService;
import com.almworks.jira.structure.api2g.attribute.ValueFormat;
import com.almworks.jira.structure.api2g.attribute.VersionedRowValues;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.generator.GeneratorPreset;
import com.almworks.jira.structure.api2g.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api2g.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api2g.generator.util.GenerationUtil;
import com.almworks.jira.structure.api2g.generator.util.RecordingItemChangeFilter;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.attribute.AttributeUtil;
import com.almworks.jira.structure.attribute.EnumCustomFieldOrderProvider;
import com.almworks.jira.structure.attribute.IssueFieldOrderProvider;
import com.almworks.jira.structure.lucene.BasicReaders;
import com.almworks.jira.structure.lucene.CachedLaMultiValueReader;
import com.almworks.jira.structure.lucene.CachedLaSingleValueReader;
import com.almworks.jira.structure.lucene.IssueIndexReader;
import com.almworks.jira.structure.lucene.LaSingleValueReader;
import com.almworks.jira.structure.lucene.LuceneFunc;
import com.almworks.jira.structure.lucene.SingleValueReader;
import com.almworks.jira.structure.rest2g.RestAttributeSpec;
import com.almworks.jira.structure.services.StructureLuceneHelper;
import com.almworks.jira.structure.services2g.row.RowUtil;
import com.almworks.jira.structure.util.ComparableTuple;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.LocaleHelper;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.TotalOrder;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueKey;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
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
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.ImmutableMap;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This sorter can sort rows by any attribute value.
 */
public class AttributeSorter extends AbstractGenerator implements StructureGenerator.Sorter {
  private static final Logger logger = LoggerFactory.getLogger(AttributeSorter.class);

  /**
   * Custom field type key that isRankField matches, so fields of this type never appear as
   * presets.
   */
  private static final String RANK_CUSTOM_FIELD_KEY = "com.pyxis.greenhopper.jira:gh-lexo-rank";

  private final StructureAttributeService myAttributeService;
  private final FieldManager myFieldManager;
  private final CustomFieldManager myCustomFieldManager;
  private final StructurePluginHelper myHelper;
  private final StructureLuceneHelper myLuceneHelper;
  private final ObjectMapper myObjectMapper = StructureUtil.withUnknownPropertiesMapper();
  /**
   * Index readers for built-in issue fields, keyed by attribute id, used only for the ORDER
   * format. getIndexReader never reads through these shared instances directly; it calls
   * newInstance on them to get a reader for each read.
   */
  private final Map<String, IssueIndexReader> myBuiltInIndexReaders = ImmutableMap.<String, IssueIndexReader>builder()
    .put("issuekey", new IssueKeyOrderReader())
    .put("project", new ProjectOrderReader("projid"))
    .put("issuetype", new IssueTypeOrderReader())
    .put("status", new StatusOrderReader())
    .put("priority", new PriorityOrderReader())
    .put("resolution", new ResolutionOrderReader())
    .put("components", new ComponentOrderReader())
    .put("versions", new VersionOrderReader("version"))
    .put("fixVersions", new VersionOrderReader("fixfor"))
    .put("assignee", new UserOrderReader("issue_assignee", LuceneFunc.PARSE_ASSIGNEEID))
    .put("reporter", new UserOrderReader("issue_author", LuceneFunc.PARSE_REPORTERID))
    .put("creator", new UserOrderReader("issue_creator", LuceneFunc.PARSE_CREATORID))
    .put("labels", new BasicReaders.MultiStringValueReader("labels"))
    .put("workratio", new BasicReaders.PositiveLongValueReader("workratio"))
    .put("watches", new BasicReaders.NtLongValueReader("issue_watches"))
    .put("votes", new BasicReaders.NtLongValueReader("issue_votes"))
    .put("timeoriginalestimate", new BasicReaders.TimeTrackingReader("timeoriginalestimate"))
    .put("timeestimate", new BasicReaders.TimeTrackingReader("timeestimate"))
    .put("timespent", new BasicReaders.TimeTrackingReader("timespent"))
    .put("created", new TimestampReader("created"))
    .put("updated", new TimestampReader("updated"))
    .put("resolutiondate", new TimestampReader("resolutiondate"))
    .put("duedate", new LocalDateAsTimestampReader("duedate"))
    .put("summary", new BasicReaders.StringValueReader("summary"))
    .put("description", new BasicReaders.StringValueReader("description"))
    .put("environment", new BasicReaders.StringValueReader("environment"))
    .build();

  /**
   * Maps an issue field id to preset parameters: the id becomes an ORDER-format attribute spec,
   * which is wrapped in Parameters and turned into a map. An empty map stands in when conversion
   * yields null. memoizeConcurrent keeps the result per field id, so repeated getPresets calls
   * reuse it.
   */
  private final La<String, Map<String, Object>> myFieldSpecCache = new La<String, Map<String, Object>>() {
    @Override
    public Map<String, Object> la(String fieldId) {
      AttributeSpec<Comparable> spec = AttributeUtil.convertIssueFieldIdToAttributeSpec(fieldId, ValueFormat.ORDER);
      @SuppressWarnings("unchecked") @Nullable Map<String, Object> result = StructureUtil.toMap(Parameters.of(spec));
      if (result != null)
        return result;
      return Collections.emptyMap();
    }
  }.memoizeConcurrent();

  public AttributeSorter(StructureAttributeService attributeService, FieldManager fieldManager, CustomFieldManager customFieldManager, StructurePluginHelper helper, StructureLuceneHelper luceneHelper)
  {
    myAttributeService = attributeService;
    myFieldManager = fieldManager;
    myCustomFieldManager = customFieldManager;
    myHelper = helper;
    myLuceneHelper = luceneHelper;
  }

  @Nullable
  public List<GeneratorPreset> getPresets() {
    ApplicationUser user = StructureAuth.getUser();
    Set<NavigableField> fields;
    try {
      fields = myFieldManager.getAvailableNavigableFields(UserCompat.from(user));
    } catch (FieldException e) {
      logger.error("cannot get fields", e);
      return null;
    }
    I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(user);
    List<GeneratorPreset> presets = new ArrayList<GeneratorPreset>(fields.size());
    for (NavigableField field : fields) {
      String fieldId = field.getId();
      // Keeps only summary, fields that have an entry in the order accessor table, and custom
      // fields, whose ids start with "customfield".
      if ((!"summary".equals(fieldId)) && !IssueFieldOrderProvider.FIELD_ACCESSORS.containsKey(fieldId) && !fieldId.startsWith("customfield"))
        continue;
      // A custom field is skipped here even though it passed the prefix test above.
      if (isRankField(field)) continue;
      presets.add(new GeneratorPreset(i18n.isKeyDefined(field.getNameKey()) ? i18n.getText(field.getNameKey()) : field.getName(), myFieldSpecCache.la(fieldId)));
    }
    return presets;
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    Parameters params = getParams(parameters);
    form.put("attributeJson", params.attribute == null ? "{}" : StructureUtil.toJson(params.attribute));
    form.put("locale", params.locale == null ? "default" : params.locale);
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    super.addDefaultFormParameters(form);
    form.put("attributeJson", "{}");
  }

  @Override
  @NotNull
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    I18nHelper i18n = myHelper.getI18nHelper();
    Parameters p = new Parameters();
    // When the JSON cannot be parsed, an error is recorded but the null spec is still stored in
    // the parameters.
    RestAttributeSpec spec = StructureUtil.fromJson(StructureUtil.getSingleParameter(form, "attributeJson"), RestAttributeSpec.class);
    if (spec == null) {
      errors.addError("attributeJson", i18n.getText("s.ext.gen.sorter-attribute.error.attribute"));
    }
    p.attribute = spec;

    final String localeTag = StructureUtil.getSingleParameter(form, "locale");
    if (localeTag != null && !localeTag.isEmpty()) {
      Locale locale = Locale.forLanguageTag(localeTag);
      // A tag is accepted only if it survives a round trip through Locale. For example "en-US"
      // comes back unchanged, while "en_US" is not well-formed and becomes "und", so an error is
      // recorded.
      if (locale == null || !locale.toLanguageTag().equals(localeTag)) {
        errors.addError("locale", i18n.getText("s.ext.gen.sorter-attribute.error.locale"));
      }
      p.locale = localeTag;
    }

    // The Parameters object goes back through the mapper to become the stored map, and an empty
    // map replaces a null conversion.
    @SuppressWarnings("unchecked")
    Map<String, Object> params = StructureUtil.toMap(p);
    if (params == null) {
      params = Collections.emptyMap();
    }
    return params;
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    // The summary gets the attribute JSON, plus "{attribute}" as a placeholder that is left in the
    // summary text.
    Parameters params = getParams(parameters);
    summaryParameters.put("attributeJson", params.attribute == null ? "{}" : StructureUtil.toJson(params.attribute));
    summaryParameters.put("attribute", "{attribute}");
  }

  public List<LocaleHelper.LocaleDescription> getLocales(Locale currentLocale) {
    // Lists the locales offered for collation, as described for the current user's locale.
    return LocaleHelper.getCollatableLocales(currentLocale);
  }

  @Override
  @Nullable
  public ApplicabilityChecker getApplicabilityChecker(@NotNull Map<String, Object> parameters, @NotNull Context context) {
    return null;
  }

  @Override
  @Nullable
  public CompareFunction getCompareFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context) {
    // Parameters with no attribute yield no compare function, and so do an unknown format id, a
    // format whose values can't be ordered, a spec the constructor rejects, or an empty row set.
    Parameters params = getParams(parameters);
    if (params != null && params.attribute != null) {
      String formatId = params.attribute.format;
      ValueFormat<?> format;
      // A format id left out of the attribute JSON means ORDER, the format the index readers
      // serve.
      if (formatId == null) format = ValueFormat.ORDER;
      else format = ValueFormat.getStandardFormat(formatId);
      if (format == null) {
        logger.warn("format not found: " + formatId);
        return null;
      }
      Class<?> valueClass = format.getValueClass();
      // Number is accepted separately because Number itself does not implement Comparable.
      if (!Comparable.class.isAssignableFrom(valueClass) && !Number.class.equals(valueClass)) {
        logger.warn("format " + format + " cannot be used for sorting");
        return null;
      }
      AttributeSpec<?> spec;
      try {
        // The constructor throws IllegalArgumentException for an id or parameters it rejects. That
        // is logged as a warning and sorting is skipped.
        spec = new AttributeSpec(params.attribute.id, format, params.attribute.params);
      } catch (IllegalArgumentException ignored) {
        logger.warn(ignored.getMessage());
        return null;
      }
      final LongList neededRows = getNeededRows(context, parameters);
      if (neededRows.isEmpty())
        return null;
      // Sized for one entry per row. Rows that get no entry are treated as having no value by the
      // compare function.
      final LongObjHppcOpenHashMap<TotalOrder.ValueWrapper> compareMap = LongObjHppcOpenHashMap.createForAdd(neededRows.size());
      // String values are compared with a collator for the chosen locale, so text order follows
      // that language's rules.
      final TotalOrder order = TotalOrder.withCollatorStringComparison(getLocale(params), 0);
      AttributeTrail trail = null;
      // Non-null only for ORDER-format attributes with a matching built-in or custom field reader.
      // Otherwise every row goes through the attribute service below.
      final IssueIndexReader indexReader = getIndexReader(spec);
      if (indexReader != null) {
        LongArray issueRows = new LongArray(neededRows.size());
        LongArray otherRows = new LongArray();
        // Only rows whose item is an issue can be read from the issue index. Other rows in the
        // same forest still need the attribute service.
        splitRows(context, neededRows, issueRows, otherRows);
        if (!issueRows.isEmpty())
          fillCompareMapFromIndex(order, issueRows, context, indexReader, compareMap);
        if (!otherRows.isEmpty()) {
          final VersionedRowValues values = GenerationUtil.getValuesFromSubjectForest(context, spec, otherRows, myAttributeService);
          // The trail is taken only from attribute service values. When every row is an issue read
          // from the index, it stays null.
          trail = values.getTrail(spec);
          fillCompareMap(order, otherRows, values, spec, compareMap);
        }
      } else {
        final VersionedRowValues values = GenerationUtil.getValuesFromSubjectForest(context, spec, neededRows, myAttributeService);
        trail = values.getTrail(spec);
        fillCompareMap(order, neededRows, values, spec, compareMap);
      }
      // The recording filter is registered with the context and also handed to the compare
      // function, which calls record for both rows on every comparison.
      RecordingItemChangeFilter changeFilter = BasicItemChangeFilter.createRecording();
      context.addItemChangeFilter(changeFilter);
      // The "desc" flag is inverted and passed as the nullsLast argument. compare0 does not invert
      // value order itself; the flag only decides on which side rows without a value fall.
      boolean ascending = !StructureUtil.getSingleParameterBoolean(parameters, "desc");
      return new ValueCompareFunction(compareMap, ascending, changeFilter, trail);
    }
    return null;
  }

  private LongList getNeededRows(GenerationContext context, Map<String, Object> parameters) {
    // Levels count from 1 for top-level rows (depth 0). The defaults, 1 to Integer.MAX_VALUE,
    // cover the whole forest; from=2 and to=2 would select only the direct children of top-level
    // rows.
    int levelFrom = StructureUtil.nn(StructureUtil.getSingleParameterInteger(parameters, "from"), 1);
    int levelTo = StructureUtil.nn(StructureUtil.getSingleParameterInteger(parameters, "to"), Integer.MAX_VALUE);
    ItemForest itemForest = context.previewForest();
    Forest forest = itemForest.getForest();
    LongArray buffer = new LongArray(forest.size());
    for (int i = 0, n = forest.size(); i < n; i++) {
      int level = forest.getDepth(i) + 1;
      if (level >= levelFrom && level <= levelTo) {
        StructureRow row = itemForest.getRow(forest.getRow(i));
        // Rows that RowUtil does not consider visible items get no value and no entry in the
        // compare map.
        if (RowUtil.isVisibleItem(row))
          buffer.add(row.getRowId());
      }
    }
    return buffer;
  }

  private void splitRows(@NotNull GenerationContext context, LongList neededRows, LongArray issueRows, LongArray otherRows) {
    // Partitions the rows by whether the row's item identity is an issue, keeping the input order
    // within each output list.
    ItemForest itemForest = context.previewForest();
    for (LongIterator it : neededRows) {
      if (CoreIdentities.isIssue(itemForest.getRow(it.value()).getItemId()))
        issueRows.add(it.value());
      else
        otherRows.add(it.value());
    }
  }

  @Nullable
  private IssueIndexReader getIndexReader(AttributeSpec<?> spec) {
    // Only the ORDER format is served from the index. Any other format returns null, and values
    // then come from the attribute service.
    if (spec.getFormat() == ValueFormat.ORDER) {
      IssueIndexReader indexReader = myBuiltInIndexReaders.get(spec.getId());
      if (indexReader != null)
        return indexReader.newInstance(); // use a fresh instance for each read
      // All custom fields share the attribute id "customfield". The concrete field is named by the
      // fieldId parameter.
      if ("customfield".equals(spec.getId())) {
        return getCustomFieldReader(spec);
      }
    }
    return null;
  }

  private IssueIndexReader getCustomFieldReader(AttributeSpec<?> spec) {
    // A fieldId of 0 or an unknown field gives no reader, so these rows fall back to the attribute
    // service.
    long fieldId = spec.getParams().getLong("fieldId");
    if (fieldId == 0)
      return null;
    CustomField field = myCustomFieldManager.getCustomFieldObject(fieldId);
    if (field == null)
      return null;
    String indexField = "customfield_" + fieldId;
    CustomFieldType type = field.getCustomFieldType();
    // The type checks run in this order and the first match wins. A type matching none of them is
    // still read as a double when its searcher is a number searcher; otherwise null is returned.
    if (type instanceof NumberCFType) return new BasicReaders.DoubleReader(indexField);
    if (type instanceof DateCFType) return new BasicReaders.LocalDateAsDateReader(indexField);
    if (type instanceof DateTimeCFType) return new BasicReaders.DateReader(indexField);
    if (type instanceof SelectCFType) return new OptionOrderReader(indexField);
    if (type instanceof ProjectCFType) return new ProjectOrderReader(indexField);
    if (type instanceof UserCFType) return new UserOrderReader(indexField);
    if (type instanceof CascadingSelectCFType) return new CascadeOrderReader(indexField);
    if (type instanceof MultiSelectCFType) return new MultiOptionOrderReader(indexField);
    if (type instanceof MultiUserCFType) return new MultiUserOrderReader(indexField);
    if (type instanceof VersionCFType) return new VersionOrderReader(indexField);
    if ((type instanceof MultiGroupCFType) || (type instanceof LabelsCFType)) return new BasicReaders.MultiStringValueReader(indexField);
    CustomFieldSearcher searcher = field.getCustomFieldSearcher();
    if (searcher instanceof NumberRangeSearcher || searcher instanceof ExactNumberSearcher) return new BasicReaders.DoubleReader(indexField);
    return null;
  }

  private void fillCompareMapFromIndex(TotalOrder order, LongArray rows, GenerationContext context, IssueIndexReader indexReader, LongObjHppcOpenHashMap<TotalOrder.ValueWrapper> map) {
    // Reuses issue values already held in the context's cache and reads only the missing issues
    // from the index, in one batch. Unlike fillCompareMap, a null value is still wrapped, so
    // compare0 must treat a wrapper holding null the same as a missing wrapper.
    LongObjHppcOpenHashMap cache = GeneratorImplUtil.getIssueCache(context, null);
    ItemForest itemForest = context.previewForest();
    LongArray missingRows = null;
    // With an empty cache, the input array itself becomes the missing list and no per-row lookup
    // happens.
    if (cache.isEmpty()) {
      missingRows = rows;
    } else {
      for (LongIterator it : rows) {
        long issueId = itemForest.getRow(it.value()).getItemId().getLongId();
        if (cache.containsKey(issueId))
          //noinspection unchecked
          map.put(it.value(), order.wrap(wrapList(cache.lget())));
        else {
          if (missingRows == null)
            missingRows = new LongArray();
          missingRows.add(it.value());
        }
      }
    }
    // missingRows is still null only when every row was found in the cache.
    if (missingRows == null)
      return;
    // A set, so an issue that appears in several rows is read from the index only once.
    final LongOpenHashSet issues = LongOpenHashSet.createForAdd(missingRows.size());
    for (LongIterator it : missingRows)
      issues.add(itemForest.getRow(it.value()).getItemId().getLongId());
    indexReader.readIssues(issues, myLuceneHelper);
    // The values just read are added to the cache for later lookups through it.
    cache.putAll(indexReader.getValues());
    for (LongIterator it : missingRows) {
      long issueId = itemForest.getRow(it.value()).getItemId().getLongId();
      //noinspection unchecked
      map.put(it.value(), order.wrap(wrapList(indexReader.getValue(issueId))));
    }
  }

  /**
   * Wraps list values read by index readers into a ComparableTuple; other values are returned as is.
   */
  private Object wrapList(Object value) {
    // Multi-value readers return lists. Wrapping them as ComparableTuple gives TotalOrder a single
    // comparable value per row.
    return (value instanceof List) ? ComparableTuple.of((List<?>)value) : value;
  }

  private void fillCompareMap(TotalOrder order, LongList rows, RowValues values, AttributeSpec<?> spec, LongObjHppcOpenHashMap<TotalOrder.ValueWrapper> map) {
    // A null value leaves the row out of the map, so the compare function treats it like a row
    // without a value.
    for (LongIterator ii : rows) {
      Object value = values.get(ii.value(), spec);
      if (value != null)
        map.put(ii.value(), order.wrap(value));
    }
  }

  private Parameters getParams(@NotNull Map<String, Object> parameters) {
    // Deserializes the stored map with the mapper built by
    // StructureUtil.withUnknownPropertiesMapper.
    return StructureUtil.fromMap(parameters, Parameters.class, myObjectMapper);
  }

  private static Locale getLocale(Parameters parameters) {
    // Without a stored tag, the Jira default locale is used for collation.
    Locale locale = null;
    if (parameters.locale != null)
      locale = Locale.forLanguageTag(parameters.locale);
    if (locale == null)
      locale = StructureUtil.getJiraDefaultLocale();
    return locale;
  }

  private static boolean isRankField(NavigableField field) {
    // Only custom fields can be rank fields; a custom field with a null type is not one.
    if (field instanceof CustomField) {
      CustomFieldType type = ((CustomField) field).getCustomFieldType();
      return type != null && RANK_CUSTOM_FIELD_KEY.equals(type.getKey());
    }
    return false;
  }

  @XmlRootElement
  public static final class Parameters {
    @XmlElement
    public RestAttributeSpec attribute;
    @XmlElement
    @Nullable
    public String locale;

    /**
     * Used for presets, which carry only the attribute; the locale is left null and so defaults
     * later.
     */
    public static Parameters of(AttributeSpec<Comparable> spec) {
      Parameters parameters = new Parameters();
      parameters.attribute = RestAttributeSpec.fromModel(spec);
      return parameters;
    }
  }

  /**
   * Sorts by issue key as a tuple of project key and issue number. The number stays numeric
   * instead of part of a string, so ABC-9 and ABC-10 are compared by 9 and 10.
   */
  static class IssueKeyOrderReader extends SingleValueReader<ComparableTuple> {
    public IssueKeyOrderReader() {
      super("key");
    }

    @Override
    protected ComparableTuple convert(String value) {
      // A null or unparsable key gives null, so that issue has no value to sort by.
      if (value != null) {
        try {
          IssueKey key = IssueKey.from(value);
          return ComparableTuple.of(key.getProjectKey(), key.getIssueNumber());
        } catch (IllegalArgumentException ignored) {
        }
      }
      return null;
    }

    @NotNull
    @Override
    public IssueIndexReader<ComparableTuple> newInstance() {
      return new IssueKeyOrderReader();
    }
  }

  /**
   * The index value is parsed into a project and then mapped to the project name, so projects sort
   * by name.
   */
  static class ProjectOrderReader extends CachedLaSingleValueReader<String> {
    public ProjectOrderReader(String indexFieldName) {
      super(indexFieldName, LuceneFunc.PARSE_PROJECT.supply(JiraFunc.PROJECT_NAME));
    }
  }

  /**
   * Issue types sort by their configured sequence, not by name or id.
   */
  static class IssueTypeOrderReader extends CachedLaSingleValueReader<Long> {
    public IssueTypeOrderReader() {
      super("type", LuceneFunc.PARSE_ISSUE_TYPE.supply(JiraFunc.ISSUECONSTANT_SEQUENCE));
    }
  }

  static class StatusOrderReader extends CachedLaSingleValueReader<Long> {
    public StatusOrderReader() {
      super("status", LuceneFunc.PARSE_STATUS.supply(JiraFunc.ISSUECONSTANT_SEQUENCE));
    }
  }

  /**
   * The sequence is negated, so priorities sort in the reverse of their configured sequence.
   */
  static class PriorityOrderReader extends CachedLaSingleValueReader<Long> {
    public PriorityOrderReader() {
      super("priority", LuceneFunc.PARSE_PRIORITY.supply(JiraFunc.NEGATED_ISSUECONSTANT_SEQUENCE));
    }
  }

  static class ResolutionOrderReader extends CachedLaSingleValueReader<Long> {
    public ResolutionOrderReader() {
      // Where the chain yields no resolution, La.notNull supplies Long.MIN_VALUE, so those issues
      // get the lowest sort value instead of having none.
      super("resolution", La.notNull(LuceneFunc.PARSE_RESOLUTION.supply(JiraFunc.ISSUECONSTANT_SEQUENCE), Long.MIN_VALUE));
    }
  }

  static class UserOrderReader extends CachedLaSingleValueReader<String> {
    /**
     * Chains three steps: the given parser turns the index value into a user id, the id is
     * resolved to a user, and the user is mapped to a name.
     */
    public UserOrderReader(String indexFieldName, La<String, String> parseUserId) {
      super(indexFieldName, parseUserId.supply(LuceneFunc.PARSE_USER).supply(JiraFunc.APPLICATION_USER_NAME));
    }

    public UserOrderReader(String indexFieldName) {
      // For custom fields the index value is passed on as is (La.self) before the user lookup.
      this(indexFieldName, La.self());
    }
  }

  static class OptionOrderReader extends CachedLaSingleValueReader<Long> {
    public OptionOrderReader(String indexFieldName) {
      // Select options sort by their configured option sequence.
      super(indexFieldName, LuceneFunc.PARSE_OPTION.supply(JiraFunc.OPTION_SEQUENCE));
    }
  }

  static class CascadeOrderReader extends CachedLaSingleValueReader<ComparableTuple> {
    public CascadeOrderReader(String indexFieldName) {
      // Reads the "_combined" index field of the cascading select and turns its value into a
      // comparable tuple for ordering.
      super(indexFieldName + "_combined", LuceneFunc.PARSE_CASCADE_OPTION.supply(EnumCustomFieldOrderProvider.CASCADE_COMPARABLE));
    }
  }

  static class ComponentOrderReader extends CachedLaMultiValueReader<String> {
    public ComponentOrderReader() {
      // Multi-value reader: each component is mapped to its name, and the list of names is later
      // wrapped as a ComparableTuple.
      super("component", LuceneFunc.PARSE_COMPONENT.supply(JiraFunc.PROJECTCONSTANT_NAME));
    }
  }

  static class VersionOrderReader extends CachedLaMultiValueReader<ComparableTuple> {
    public VersionOrderReader(String indexFieldName) {
      // Each version becomes a comparable tuple built by the version comparator provider, not its
      // name, and the versions of one issue form a list.
      super(indexFieldName, LuceneFunc.PARSE_VERSION.supply(EnumCustomFieldOrderProvider.VERSION_COMPARABLE));
    }
  }

  static class MultiOptionOrderReader extends CachedLaMultiValueReader<Long> {
    public MultiOptionOrderReader(String indexFieldName) {
      // Multi-select counterpart of OptionOrderReader, producing a list of option sequence numbers
      // per issue.
      super(indexFieldName, LuceneFunc.PARSE_OPTION.supply(JiraFunc.OPTION_SEQUENCE));
    }
  }

  static class MultiUserOrderReader extends CachedLaMultiValueReader<String> {
    public MultiUserOrderReader(String indexFieldName) {
      // Multi-user counterpart of UserOrderReader. It parses the index value directly as a user
      // and produces a list of names per issue.
      super(indexFieldName, LuceneFunc.PARSE_USER.supply(JiraFunc.APPLICATION_USER_NAME));
    }
  }

  /**
   * Reads a date field as a Timestamp.
   */
  static class TimestampReader extends LaSingleValueReader<Timestamp> {
    public TimestampReader(String indexFieldName) {
      // The indexed date is parsed and converted to a Timestamp.
      super(indexFieldName, LuceneFunc.PARSE_DATE.supply(LuceneFunc.DATE_TO_TIMESTAMP));
    }
  }

  /**
   * Reads a local date field (like due date) as a Timestamp.
   */
  static class LocalDateAsTimestampReader extends LaSingleValueReader<Timestamp> {
    public LocalDateAsTimestampReader(String indexFieldName) {
      // Builds its conversion in newLa instead of passing it to the constructor.
      super(indexFieldName);
    }
    @Override
    @NotNull
    protected La<String, Timestamp> newLa() {
      // A local date is parsed, turned into a Date, then into a Timestamp, so due dates compare on
      // the same type as the other date fields.
      return LuceneFunc.PARSE_LOCAL_DATE.supply(LuceneFunc.localDateToDate()).supply(LuceneFunc.DATE_TO_TIMESTAMP);
    }
  }

  /**
   * Compares two rows only through values precomputed into the compare map. Rows with no entry, or
   * whose entry holds null, all compare equal to each other and are placed after valued rows when
   * nullsLast is true and before them otherwise.
   */
  private static class ValueCompareFunction extends ChangeFilterRecorder implements CompareFunction {
    private final LongObjMap<TotalOrder.ValueWrapper> myCompareMap;
    private final boolean myNullsLast;

    public ValueCompareFunction(LongObjMap<TotalOrder.ValueWrapper> compareMap, boolean nullsLast, RecordingItemChangeFilter changeFilter, @Nullable AttributeTrail trail) {
      super(changeFilter, trail);
      myCompareMap = compareMap;
      myNullsLast = nullsLast;
    }

    @Override
    public int compare(@NotNull StructureRow row1, @NotNull StructureRow row2) {
      record(row1);
      record(row2);
      return compare0(row1, row2);
    }

    private int compare0(StructureRow row1, StructureRow row2) {
      TotalOrder.ValueWrapper v1 = myCompareMap.get(row1.getRowId());
      TotalOrder.ValueWrapper v2 = myCompareMap.get(row2.getRowId());
      // Identity check first: two missing entries compare equal here.
      if (v1 == v2)
        return 0;
      // Example with nullsLast true: row1 has no value and row2 has one, so 1 is returned and row1
      // sorts after row2.
      if (v1 == null)
        return myNullsLast ? 1 : -1;
      if (v2 == null)
        return myNullsLast ? -1 : 1;
      Object o1 = v1.getValue();
      Object o2 = v2.getValue();
      // A wrapper can hold null because the index path wraps null values; this is handled the same
      // way as a missing entry.
      if (o1 == o2)
        return 0;
      if (o1 == null)
        return myNullsLast ? 1 : -1;
      if (o2 == null)
        return myNullsLast ? -1 : 1;
      // Both values are present, so the TotalOrder comparator decides, using the collator for
      // strings.
      return TotalOrder.COMPARATOR.compare(v1, v2);
    }
  }
}
