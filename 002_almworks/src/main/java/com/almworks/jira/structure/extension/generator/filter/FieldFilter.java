/*
 * Filters rows by whether their issues match a search query built from a field id and a list of
 * selected values, with a flag deciding whether non-issue rows are kept. getFilterFunction
 * collects the issue ids in the preview forest and runs the query once over them into a set. It
 * then registers a change filter limited to those issues and returns a predicate that is a set
 * lookup. The form and summary methods move fieldId, fieldValues and keepNonIssues between
 * parameters and forms, using FieldOptionsManager to resolve field names and value labels.
 */
package com.almworks.jira.structure.extension.generator.filter;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.JsonUtil;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.field.FieldOptionsManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.collect.MapBuilder;
import com.atlassian.query.Query;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldFilter extends AbstractGenerator.Filter {
  private static final String FIELD_VALUES = "fieldValues";
  private static final Logger log = LoggerFactory.getLogger(FieldFilter.class);
  private final StructurePluginHelper myHelper;
  private final FieldOptionsManager myFieldOptionsManager;

  public FieldFilter(StructurePluginHelper helper, FieldOptionsManager fieldOptionsManager) {
    myHelper = helper;
    myFieldOptionsManager = fieldOptionsManager;
  }

  @Override
  public @Nullable StructureGenerator.Filter.FilterFunction getFilterFunction(
      @NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context) {
    String fieldId = StructureUtil.getSingleParameter(parameters, "fieldId");
    List<String> fieldValues = StructureUtil.getMultiParameter(parameters, FIELD_VALUES);
    // A blank field id or an empty value list yields null instead of a predicate.
    if (StringUtils.isBlank(fieldId) || fieldValues.isEmpty()) {
      return null;
    }

    boolean keepNonIssues = StructureUtil.getSingleParameterBoolean(parameters, "keepNonIssues");
    final Query query = myFieldOptionsManager.buildQuery(fieldId, fieldValues);
    log.debug("QUERY: {} for params {}", query, parameters);

    try {
      ItemForest itemForest = context.previewForest();
      // Only issue ids are passed to the search; non-issue rows are decided by keepNonIssues
      // alone.
      LongArray onlyIssues = itemForest.collectIssueIds(itemForest.getForest().getRows(), new LongArray());

      WritableLongSet matchingIssues = new LongOpenHashSet();
      myHelper.matchIssues(onlyIssues, query, true, matchingIssues);

      // only issues in the current forest preview are relevant here
      context.addItemChangeFilter(
          BasicItemChangeFilter.forIssues(LongOpenHashSet.createFrom(onlyIssues)));

      // Issue rows stay only if the query matched them; every other row is kept or dropped by
      // keepNonIssues.
      return (StructureRow row) -> {
        if (CoreIdentities.isIssue(row.getItemId())) {
          return matchingIssues.contains(row.getItemId().getLongId());
        }
        return keepNonIssues;
      };
    } catch (SearchException e) {
      // A failed search is logged and the method falls through to return null.
      log.warn("Search exception", e);
    }
    return null;
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form)
      throws GeneratorUnavailableException {
    // New forms start with non-issue rows kept.
    form.put("keepNonIssues", true);
  }

  @Override
  public void addParametersToForm(
      @NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    List<String> fieldValues = StructureUtil.getMultiParameter(parameters, FIELD_VALUES);

    String fieldId = StructureUtil.getSingleParameter(parameters, "fieldId");
    form.put("fieldId", fieldId);
    form.put(FIELD_VALUES, fieldValues);
    // Value options for the stored values are put into the form as inline JSON only when a field
    // id is present.
    if (fieldId != null) {
      form.put(
          "fieldValuesJson",
          JsonUtil.encodeInlineJson(
              StructureUtil.toJson(
                  myFieldOptionsManager.getFieldValues(fieldId, fieldValues))));
    }
    form.put(
        "keepNonIssues", StructureUtil.getSingleParameterBoolean(parameters, "keepNonIssues"));
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(
      @NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    String fieldId = StructureUtil.getSingleParameter(form, "fieldId");
    // An unknown or unsupported field only adds an error, and the parameters are still built and
    // returned.
    if (fieldId != null && myFieldOptionsManager.getSupportedField(fieldId) == null) {
      errors.addError("fieldId", myHelper.getI18n().getText("sw.ext.gen.filter.by-field.param.fieldid.error.inaccessible"));
    }
    return MapBuilder.build(
        "fieldId",
        fieldId,
        FIELD_VALUES,
        StructureUtil.getMultiParameter(form, FIELD_VALUES),
        "keepNonIssues",
        StructureUtil.getSingleParameterBoolean(form, "keepNonIssues"));
  }

  public Collection<Field> getSupportedFields() {
    List<Field> fields = myFieldOptionsManager.getSupportedFields();
    // Sorts the list returned by the manager in place and returns that same list.
    Collections.sort(fields);
    return fields;
  }

  @Override
  public void addParametersForSummary(
      @NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    String fieldId = StructureUtil.getSingleParameter(parameters, "fieldId");
    String fieldName = getFieldName(fieldId);
    summaryParameters.put("fieldName", fieldName);
    summaryParameters.put("fieldValues", getFieldValues(parameters, fieldId));
  }

  private String getFieldValues(@NotNull Map<String, Object> parameters, @Nullable String fieldId) {
    List<String> fieldValues = StructureUtil.getMultiParameter(parameters, FIELD_VALUES);
    // Labels of the selected values are joined with ", ", for example "High, Low"; with no field
    // or no values the localized "any" text is used.
    return fieldId != null && !fieldValues.isEmpty()
        ? myFieldOptionsManager.getFieldValues(fieldId, fieldValues).stream()
            .map(o -> o.label)
            .collect(Collectors.joining(", "))
        : myHelper.getI18n().getText("sw.ext.gen.filter.by-field.any");
  }

  private String getFieldName(@Nullable String fieldId) {
    Field field = myFieldOptionsManager.getSupportedField(fieldId);
    // Falls back to the raw id when the field is not supported, so a null id gives a null name.
    return field == null ? fieldId : field.getName();
  }
}
