/*
 * Filters generated rows by a free-text query. Before returning a predicate, it scans the preview
 * forest once. Issue ids are collected, sorted, deduplicated and matched in one search call into a
 * set. Other rows get their key and summary resolved through the attribute service. The predicate
 * keeps an issue if its id is in the set, and keeps any other row if its key or summary matches
 * the query. It records rows for change tracking as it goes. No predicate is returned when the
 * text builds no query or the search throws.
 */
package com.almworks.jira.structure.extension.generator.filter;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.generator.util.GenerationUtil;
import com.almworks.jira.structure.api.generator.util.RecordingAttributeUpdateChecker;
import com.almworks.jira.structure.api.generator.util.RecordingItemChangeFilter;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.structure.commons.util.TextSearchQuery;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.lang.Pair;

import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextFilter extends AbstractGenerator.Filter {
  private static final Logger logger = LoggerFactory.getLogger(JqlFilter.class);
  private final StructureAttributeService myAttributeService;
  private final StructurePluginHelper myHelper;

  public TextFilter(StructureAttributeService attributeService, StructurePluginHelper helper) {
    myAttributeService = attributeService;
    myHelper = helper;
  }

  @Nullable
  @Override
  public StructureGenerator.Filter.FilterFunction getFilterFunction(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context) {
    String text = StructureUtil.getSingleParameter(parameters, "text");
    TextSearchQuery searchQuery = TextSearchQuery.build(text, myHelper.getI18n().getLocale());
    // A null query means there is nothing to search for, so no filter function is applied.
    if (searchQuery == null) {
      return null;
    }

    // These hold different kinds of id: issues holds issue ids, while otherRows holds row ids,
    // because non-issue rows are resolved per row through attributes.
    LongArray issues = new LongArray();
    LongArray otherRows = new LongArray();
    WritableLongSet matchingIssues = new LongOpenHashSet();
    RecordingItemChangeFilter issueEventFilter = BasicItemChangeFilter.createRecording();
    // The recording filter is registered before the scan, and the predicate fills it later with
    // every issue row it checks.
    context.addItemChangeFilter(issueEventFilter);

    final ItemForest itemForest = context.previewForest();
    itemForest.scanAllRows(itemForest.getForest().getRows(), row -> {
      ItemIdentity itemId = row.getItemId();
      if (CoreIdentities.isIssue(itemId)) {
        issues.add(itemId.getLongId());
      } else {
        otherRows.add(row.getRowId());
      }
    });
    // Sorting and deduplicating gives the search a sorted array, and an issue that appears in
    // several rows is searched only once.
    issues.sortUnique();

    // When the preview has no non-issue rows, no attributes are loaded. The null pair then makes
    // the predicate reject any non-issue row.
    Pair<RowValues, RecordingAttributeUpdateChecker> valuesCheckerPair = otherRows.isEmpty()
      ? Pair.<RowValues, RecordingAttributeUpdateChecker>nicePairOf(null, null)
      : GenerationUtil.getValuesFromSubjectForest(context, Arrays.asList(CoreAttributeSpecs.KEY, CoreAttributeSpecs.SUMMARY), otherRows, myAttributeService);

    try {
      // The issue ids that match are added to matchingIssues, which the predicate checks later.
      myHelper.matchIssuesSorted(issues, searchQuery.getQuery(), true, matchingIssues);
      return createFilterFunction(searchQuery, matchingIssues, valuesCheckerPair.first(), valuesCheckerPair.second(), issueEventFilter);
    } catch (SearchException e) {
      // A failed search is logged, and the filter is dropped instead of hiding every row.
      logger.warn("search exception", e);
      return null;
    }
  }

  private FilterFunction createFilterFunction(TextSearchQuery searchQuery, LongSet matchingIssues,
    RowValues values, RecordingAttributeUpdateChecker nonissueChecker, RecordingItemChangeFilter issueEventFilter)
  {
    return row -> {
      // An issue row is judged only by membership in the precomputed set, so the text query is not
      // evaluated again per row.
      if (CoreIdentities.isIssue(row.getItemId())) {
        issueEventFilter.recordItem(row);
        return matchingIssues.contains(row.getItemId().getLongId());
      }
      // values is null only when the scan found no non-issue rows. nonissueChecker is set in the
      // same branch, so it is non-null here.
      if (values != null) {
        assert nonissueChecker != null;
        nonissueChecker.record(row);
        String key = values.get(row.getRowId(), CoreAttributeSpecs.KEY);
        String summary = values.get(row.getRowId(), CoreAttributeSpecs.SUMMARY);
        // The key is matched with flag true and the summary with flag false; a match on either
        // keeps the row.
        return searchQuery.matches(key, true) || searchQuery.matches(summary, false);
      }
      return false;
    };
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    form.put("text", StructureUtil.getSingleParameter(parameters, "text"));
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    // The text is read through GeneratorUtil, which receives the error collection for reporting
    // problems with the query text.
    return mapOf(
      "text", GeneratorUtil.getTextQueryParameter(form, "text", errors, myHelper.getI18n())
    );
  }
}
