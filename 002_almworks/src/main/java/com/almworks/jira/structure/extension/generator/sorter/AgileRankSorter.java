/*
 * Orders issue rows by an agile rank custom field chosen through the fieldId parameter, and turns
 * a manual reorder of a row into a rank change next to its new neighbour. During generation the
 * applicability checker collects visible issues at the configured levels from the preview forest
 * and stores that set in the context under a shared key. The compare function takes that set once,
 * registers a change filter for it, reads rank strings from the issue index, and compares rows by
 * those strings. The form methods check that fieldId names a rank field before parameters are
 * built.
 */
package com.almworks.jira.structure.extension.generator.sorter;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.ActionHandlingGenerator;
import com.almworks.jira.structure.api.generator.GeneratorPreset;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.ChangeRankEffect;
import com.almworks.jira.structure.row.RowUtil;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.RankAPIAccessor;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sorter that orders issue rows by the value of an agile rank custom field (parameter {@code fieldId}), read from the
 * issue index; a row moved among them is ranked next to its new neighbour. Module {@code sorter-agile-rank}, the key
 * the agile template creates (the 2.x {@code services.generator.impl.AgileRankSorter} on the current generator API).
 */
public class AgileRankSorter extends AbstractGenerator.Sorter implements ActionHandlingGenerator.Sorter {
  private final Logger logger = LoggerFactory.getLogger(AgileRankSorter.class);

  /**
   * Context key under which the applicability checker hands its issue set to getCompareFunction
   * within the same generation context.
   */
  private static final String ISSUES_KEY = "issues";

  /**
   * Rows with no rank value come after all ranked rows; rank strings compare by their natural order.
   */
  private static final Comparator<String> RANK_ORDER = Comparator.nullsLast(Comparator.naturalOrder());

  private final StructurePluginHelper myHelper;
  private final CustomFieldManager myFieldManager;
  private final GreenHopperIntegration myIntegration;
  private final ItemResolver myItemResolver;
  private final StructureLuceneHelper myLuceneHelper;

  /**
   * Sub-tasks are excluded from the index read, so they never get a rank value and sort together
   * with unranked rows.
   */
  private final Query myNotSubTaskQuery = JqlQueryBuilder.newClauseBuilder().not().issueTypeIsSubtask().buildQuery();

  public AgileRankSorter(StructurePluginHelper helper, CustomFieldManager fieldManager, GreenHopperIntegration integration,
    ItemResolver itemResolver, StructureLuceneHelper luceneHelper)
  {
    myHelper = helper;
    myFieldManager = fieldManager;
    myIntegration = integration;
    myItemResolver = itemResolver;
    myLuceneHelper = luceneHelper;
  }

  @Override
  public boolean isAvailable() {
    // The sorter is offered only while the rank service can be obtained.
    return RankAPIAccessor.getRankService() != null;
  }

  @Nullable
  @Override
  public StructureGenerator.ApplicabilityChecker getApplicabilityChecker(@NotNull Map<String, Object> parameters,
    @NotNull StructureGenerator.Context context)
  {
    // In a generation context the issue set is collected here and stored, so getCompareFunction
    // can reuse it instead of walking the preview forest a second time.
    if (context instanceof StructureGenerator.GenerationContext) {
      StructureGenerator.GenerationContext genContext = (StructureGenerator.GenerationContext) context;
      final LongSet issues = getIssuesSeen(genContext, parameters);
      genContext.putObject(ISSUES_KEY, issues);
      // Only issue rows whose id was collected are sorted; non-issue rows and issues outside the
      // chosen levels are left out.
      return row -> {
        ItemIdentity itemId = row.getItemId();
        return CoreIdentities.isIssue(itemId) && issues.contains(itemId.getLongId());
      };
    } else {
      // Outside generation there are no level limits: any issue row whose issue resolves and is
      // not a sub-task counts.
      return row -> {
        if (CoreIdentities.isIssue(row.getItemId())) {
          Issue issue = row.getItem(Issue.class);
          return issue != null && !issue.isSubTask();
        } else
          return false;
      };
    }
  }

  @Nullable
  @Override
  public StructureGenerator.Sorter.CompareFunction getCompareFunction(@NotNull Map<String, Object> parameters,
    @NotNull StructureGenerator.GenerationContext context)
  {
    RankService rankService = RankAPIAccessor.getRankService();
    if (rankService == null)
      return null;
    // A missing fieldId, or one that is not a rank field, disables sorting by returning null.
    final Long fieldId = StructureUtil.getSingleParameterLong(parameters, "fieldId");
    if (fieldId == null || !rankService.isRankField(fieldId))
      return null;
    // The issues seen by the applicability checker are used once and then cleared from the
    // context.
    LongSet issues = context.getObject(ISSUES_KEY);
    // If the checker did not run in this context the set is built here; otherwise the stored set
    // is taken and the key is cleared.
    if (issues == null)
      issues = getIssuesSeen(context, parameters);
    else
      context.putObject(ISSUES_KEY, null);
    // With no issues to sort there is no compare function.
    if (issues.isEmpty())
      return null;
    BasicItemChangeFilter filter = BasicItemChangeFilter.forIssues(issues);
    context.addItemChangeFilter(filter);
    // A second variable is needed because the lambda below requires an effectively final value and
    // issues is reassigned above.
    final LongSet issuesCopy = issues;
    // Sized for every collected issue, but only issues with a non-empty index value get an entry.
    final LongObjHppcOpenHashMap<String> ranks = LongObjHppcOpenHashMap.createForAdd(issues.size());
    try {
      // The index read runs under sudo, so rank values come from the index regardless of the
      // current user; a SearchException is logged and disables sorting.
      StructureAuth.sudo(() -> {
        myLuceneHelper.readIssueField(issuesCopy, myNotSubTaskQuery, "customfield_" + fieldId,
          (StructureLuceneHelper.IssueIndexSingleFieldConsumer) (issueId, value) -> {
            if (StringUtils.isNotEmpty(value))
              ranks.put(issueId, value);
          });
        return null;
      });
    } catch (SearchException e) {
      logger.warn("search error", e);
      return null;
    }
    // Rows with rank strings "a" and "b" sort as "a" first; a row with no entry gets null and goes
    // after both, and two unranked rows compare equal.
    return (row1, row2) -> RANK_ORDER.compare(rank(ranks, row1), rank(ranks, row2));
  }

  /**
   * Expects an issue row, which the applicability checker guarantees; returns null for issues
   * missing from the rank map.
   */
  private static String rank(LongObjHppcOpenHashMap<String> ranks, @NotNull StructureRow row) {
    assert CoreIdentities.isIssue(row.getItemId()) : row;
    return ranks.get(row.getItemId().getLongId());
  }

  /**
   * Collects the ids of visible issues whose level lies within the "from" and "to" parameters,
   * inclusive. Levels are depth plus one, so top-level rows are level 1; with no parameters every
   * level from 1 up is taken.
   */
  @NotNull
  private LongSet getIssuesSeen(StructureGenerator.GenerationContext context, Map<String, Object> parameters) {
    // Without parameters the range is 1 to Integer.MAX_VALUE. With from=2 and to=3, top-level rows
    // (depth 0, level 1) are skipped, depths 1 and 2 are kept, and depth 3 is skipped.
    int levelFrom = StructureUtil.nn(StructureUtil.getSingleParameterInteger(parameters, "from"), 1);
    int levelTo = StructureUtil.nn(StructureUtil.getSingleParameterInteger(parameters, "to"), Integer.MAX_VALUE);
    ItemForest itemForest = context.previewForest();
    Forest forest = itemForest.getForest();
    // Forest size is an upper bound on the number of collected ids.
    LongArray buffer = new LongArray(forest.size());
    for (int i = 0, n = forest.size(); i < n; i++) {
      int level = forest.getDepth(i) + 1;
      if (level < levelFrom || level > levelTo)
        continue;
      StructureRow row = itemForest.getRow(forest.getRow(i));
      // Rows that RowUtil does not report as visible issues are not collected.
      if (RowUtil.isVisibleIssue(row))
        buffer.add(row.getItemId().getLongId());
    }
    // An issue that appears in several rows yields one id in the set.
    return LongOpenHashSet.createFrom(buffer);
  }

  @Nullable
  @Override
  public ActionHandler.SorterActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    // fieldId may be null here; ChangeRankEffect then stores 0 and blocks when it is applied.
    final Long fieldId = StructureUtil.getSingleParameterLong(parameters, "fieldId");
    return new ActionHandler.SorterActionHandler() {
      @Override
      public void reorderItem(@NotNull StructureRow row, @Nullable StructurePosition from, @NotNull StructurePosition to,
        @NotNull StructureGenerator.HandlingContext context)
      {
        // Rows or neighbours that are not issues give null here.
        Issue issue = row.getItem(Issue.class);
        Issue after = to.getAfter().getItem(Issue.class);
        Issue before = to.getBefore().getItem(Issue.class);
        // Only an issue placed next to at least one issue can be ranked; otherwise the reorder
        // passes without an effect.
        if (issue != null && (after != null || before != null)) {
          ChangeRankEffect effect = new ChangeRankEffect(myIntegration, myItemResolver, issue, after, before, fieldId);
          // The inverse ranks the issue relative to its old neighbours; it stays null when the row
          // had no former position or no issue next to it there.
          ChangeRankEffect inverse = null;
          after = from == null ? null : from.getAfter().getItem(Issue.class);
          before = from == null ? null : from.getBefore().getItem(Issue.class);
          if (after != null || before != null)
            inverse = new ChangeRankEffect(myIntegration, myItemResolver, issue, after, before, fieldId);
          // The change is recorded only as effects, applied later through ChangeRankEffect, which
          // resolves the issues again by id.
          context.effect(effect, inverse);
        }
      }
    };
  }

  public Collection<CustomField> getRankFields() {
    RankService rankService = RankAPIAccessor.getRankService();
    // An empty list stands for an unavailable rank service, so callers need no null check.
    return rankService != null ? rankService.getRankFields() : Collections.<CustomField>emptyList();
  }

  @Nullable
  @Override
  public List<GeneratorPreset> getPresets() {
    // One preset per rank field, named by the field and carrying its id as fieldId; null when the
    // service or any rank field is missing.
    RankService rankService = RankAPIAccessor.getRankService();
    if (rankService == null)
      return null;
    Collection<CustomField> fields = rankService.getRankFields();
    if (fields == null || fields.isEmpty())
      return null;
    List<GeneratorPreset> presets = new ArrayList<GeneratorPreset>();
    for (CustomField field : fields)
      presets.add(new GeneratorPreset(field.getFieldName(), mapOf("fieldId", field.getIdAsLong())));
    return presets;
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    // No default parameters are added; the call only fails with GeneratorUnavailableException when
    // the rank service is absent.
    getRankServiceOrThrow();
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    getRankServiceOrThrow();
    // The stored fieldId is copied into the form as is, or null when absent.
    form.put("fieldId", StructureUtil.getSingleParameterLong(parameters, "fieldId"));
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) throws GeneratorUnavailableException {
    RankService rankService = getRankServiceOrThrow();
    Long fieldId = StructureUtil.getSingleParameterLong(form, "fieldId");
    // On a missing or non-rank field the error is reported under fieldId and an empty parameter
    // map is returned.
    if (fieldId == null) {
      errors.addError("fieldId", myHelper.getI18n().getText("s.gen.sort.rank.error.no-field-selected"));
      return Collections.emptyMap();
    }
    if (!rankService.isRankField(fieldId)) {
      errors.addError("fieldId", myHelper.getI18n().getText("s.gen.sort.rank.error.no-field", fieldId));
      return Collections.emptyMap();
    }
    return mapOf("fieldId", fieldId);
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> params, @NotNull Map<String, Object> summaryParameters) {
    Long fieldId = StructureUtil.getSingleParameterLong(params, "fieldId");
    CustomField field = fieldId == null ? null : myFieldManager.getCustomFieldObject(fieldId);
    // fieldName is null when no fieldId is set or the custom field cannot be found.
    summaryParameters.put("fieldName", field == null ? null : field.getName());
  }

  @NotNull
  private RankService getRankServiceOrThrow() throws GeneratorUnavailableException {
    // Shared by the form methods, which cannot proceed without the rank service.
    RankService rankService = RankAPIAccessor.getRankService();
    if (rankService == null)
      throw new GeneratorUnavailableException("rank service is not found", myHelper.getI18n().getText("s.gen.sort.rank.error.no-service"));
    return rankService;
  }
}
