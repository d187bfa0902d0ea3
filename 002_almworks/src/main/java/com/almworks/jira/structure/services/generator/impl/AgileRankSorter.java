package com.almworks.jira.structure.services.generator.impl;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.generator.GeneratorPreset;
import com.almworks.jira.structure.api2g.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.StructurePosition;
import com.almworks.jira.structure.api2g.generator.UpdateHandlingGenerator;
import com.almworks.jira.structure.api2g.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api2g.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.services.StructureLuceneHelper;
import com.almworks.jira.structure.services.gh.GreenHopperIntegration;
import com.almworks.jira.structure.services2g.row.RowUtil;
import com.almworks.jira.structure.util.CallableE;
import com.almworks.jira.structure.util.StructureUtil;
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

import org.apache.commons.collections.comparators.NullComparator;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.util.StructureUtil.mapOf;

/**
 * Sorter that orders issue rows by the value of an agile rank custom field, read from the issue
 * index; it is available only while the integration exposes a rank service.
 */
public class AgileRankSorter extends AbstractGenerator.Sorter {
  private final Logger logger = LoggerFactory.getLogger(AgileRankSorter.class);
  private static final String ISSUES_KEY = "issues";
  /**
   * NullComparator puts rows with no rank value after all ranked rows and compares the rank
   * strings by their natural order.
   */
  private static final Comparator<String> RANK_ORDER = new NullComparator();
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

  public AgileRankSorter(StructurePluginHelper helper, CustomFieldManager fieldManager, GreenHopperIntegration integration, ItemResolver itemResolver, StructureLuceneHelper luceneHelper) {
    myHelper = helper;
    myFieldManager = fieldManager;
    myIntegration = integration;
    myItemResolver = itemResolver;
    myLuceneHelper = luceneHelper;
  }

  @Override
  public boolean isAvailable() {
    return myIntegration.getRankService() != null;
  }

  @Nullable
  @Override
  public ApplicabilityChecker getApplicabilityChecker(@NotNull Map<String, Object> parameters, @NotNull Context context)
  {
    // During generation the set of issues in the level range is computed once and stored in the
    // context, so the compare function built next can reuse it instead of scanning the forest
    // again.
    if (context instanceof GenerationContext) {
      GenerationContext genContext = (GenerationContext) context;
      final LongSet issues = getIssuesSeen(genContext, parameters);
      genContext.putObject(ISSUES_KEY, issues);
      return new ApplicabilityChecker() {
        @Override
        public boolean isApplicableTo(StructureRow row) {
          ItemIdentity itemId = row.getItemId();
          return CoreIdentities.isIssue(itemId) && issues.contains(itemId.getLongId());
        }
      };
    } else {
      // Outside generation there is no forest preview, so applicability falls back to any
      // non-sub-task issue row.
      return new ApplicabilityChecker() {
        @Override
        public boolean isApplicableTo(StructureRow row) {
          if (CoreIdentities.isIssue(row.getItemId())) {
            Issue issue = row.getItem(Issue.class);
            return issue != null && !issue.isSubTask();
          } else
            return false;
        }
      };
    }
  }

  @Nullable
  @Override
  public CompareFunction getCompareFunction(@NotNull Map<String, Object> parameters, @NotNull final GenerationContext context) {
    RankService rankService = myIntegration.getRankService();
    if (rankService == null)
      return null;
    final Long fieldId = StructureUtil.getSingleParameterLong(parameters, "fieldId");
    if (fieldId == null || !rankService.isRankField(fieldId))
      return null;
    // The issue set left by the applicability checker is taken once and then cleared, so a later
    // call rebuilds it from the current preview forest instead of reusing an old set.
    LongSet issues = (LongSet) context.getObject(ISSUES_KEY);
    if (issues == null)
      issues = getIssuesSeen(context, parameters);
    else
      context.putObject(ISSUES_KEY, null);
    // With no issues to rank there is nothing to sort, and no change filter is registered.
    if (issues.isEmpty())
      return null;
    // The filter limits regeneration to changes in the issues whose ranks were read.
    BasicItemChangeFilter filter = BasicItemChangeFilter.forIssues(issues);
    context.addItemChangeFilter(filter);
    final LongSet issuesCopy = issues;
    final LongObjHppcOpenHashMap<String> ranks = LongObjHppcOpenHashMap.createForAdd(issues.size());
    try {
      // The index is read with elevated rights so that ranks are loaded for every issue in the
      // set, whatever the current user may see.
      StructureAuth.sudo(new CallableE<Void, SearchException>() {
        @Override
        public Void call() throws SearchException {
          myLuceneHelper.readIssueField(issuesCopy, myNotSubTaskQuery, "customfield_" + fieldId, new StructureLuceneHelper.IssueIndexSingleFieldConsumer() {
            @Override
            public void consume(long issueId, String value) {
              // Empty rank values are not stored, so such issues compare the same as issues
              // without a rank.
              if (StringUtils.isNotEmpty(value))
                ranks.put(issueId, value);
            }
          });
          return null;
        }
      });
    } catch (SearchException e) {
      // A search failure disables sorting by returning no compare function rather than failing
      // generation.
      logger.warn("search error", e);
      return null;
    }
    return new CompareFunction() {
      @Override
      public int compare(@NotNull StructureRow row1, @NotNull StructureRow row2) {
        return RANK_ORDER.compare(rank(row1), rank(row2));
      }

      private String rank(@NotNull StructureRow row) {
        // Relies on the applicability checker having limited this function to issue rows.
        assert CoreIdentities.isIssue(row.getItemId()) : row;
        return ranks.get(row.getItemId().getLongId());
      }
    };
  }

  /**
   * Collects the ids of visible issues whose level lies within the "from" and "to" parameters,
   * inclusive. Levels are depth plus one, so top-level rows are level 1; with no parameters every
   * level from 1 up is taken.
   */
  @NotNull
  private LongSet getIssuesSeen(GenerationContext context, Map<String, Object> parameters) {
    int levelFrom = StructureUtil.nn(StructureUtil.getSingleParameterInteger(parameters, "from"), 1);
    int levelTo = StructureUtil.nn(StructureUtil.getSingleParameterInteger(parameters, "to"), Integer.MAX_VALUE);

    ItemForest itemForest = context.previewForest();
    Forest forest = itemForest.getForest();
    LongArray buffer = new LongArray(forest.size());
    for (int i = 0, n = forest.size(); i < n; i++) {
      int level = forest.getDepth(i) + 1;
      if (level < levelFrom || level > levelTo)
        continue;
      StructureRow row = itemForest.getRow(forest.getRow(i));
      if (RowUtil.isVisibleIssue(row))
        buffer.add(row.getItemId().getLongId());
    }
    return LongOpenHashSet.createFrom(buffer);
  }

  @Nullable
  @Override
  public SorterUpdateHandler createUpdateHandler(@NotNull Map<String, Object> parameters) {
    final Long fieldId = StructureUtil.getSingleParameterLong(parameters, "fieldId");
    return new SorterUpdateHandler() {
      @Override
      public void reorderItem(@NotNull StructureRow row, @Nullable StructurePosition from, @NotNull StructurePosition to, @NotNull HandlingContext context) {
        Issue issue = row.getItem(Issue.class);
        Issue after = to.getAfter().getItem(Issue.class);
        Issue before = to.getBefore().getItem(Issue.class);
        // A rank change needs at least one issue neighbour at the target; a drop with no issue on
        // either side yields no effect.
        if (issue != null && (after != null || before != null)) {
          ChangeRankEffect effect = new ChangeRankEffect(myIntegration, myItemResolver, issue, after, before, fieldId);
          // The inverse puts the issue back between its former neighbours and stays null when the
          // row had no previous position or no issue neighbour there.
          ChangeRankEffect inverse = null;
          after = from == null ? null : from.getAfter().getItem(Issue.class);
          before = from == null ? null : from.getBefore().getItem(Issue.class);
          if (after != null || before != null)
            inverse = new ChangeRankEffect(myIntegration, myItemResolver, issue, after, before, fieldId);
          context.effect(effect, inverse);
        }
      }
    };
  }

  public Collection<CustomField> getRankFields() {
    RankService rankService = myIntegration.getRankService();
    Collection<CustomField> result = rankService != null ? rankService.getRankFields() : Collections.<CustomField>emptyList();
    return result;
  }

  @Nullable
  @Override
  public List<GeneratorPreset> getPresets() {
    RankService rankService = myIntegration.getRankService();
    if (rankService == null)
      return null;
    Collection<CustomField> fields = rankService.getRankFields();
    // Without any rank field there are no presets to offer.
    if (fields == null || fields.isEmpty())
      return null;
    List<GeneratorPreset> presets = new ArrayList<GeneratorPreset>();
    for (CustomField field : fields)
      presets.add(new GeneratorPreset(field.getFieldName(), mapOf("fieldId", field.getIdAsLong())));
    return presets;
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    getRankServiceOrThrow();
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    getRankServiceOrThrow();
    form.put("fieldId", StructureUtil.getSingleParameterLong(parameters, "fieldId"));
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) throws GeneratorUnavailableException {
    RankService rankService = getRankServiceOrThrow();
    Long fieldId = StructureUtil.getSingleParameterLong(form, "fieldId");
    if (fieldId == null) {
      errors.addError("fieldId", myHelper.getI18nHelper().getText("s.gen.sort.rank.error.no-field-selected"));
      return Collections.emptyMap();
    }
    // Rejects an id that is not a rank field even if the field exists, so the stored parameters
    // always name a rank field.
    if (!rankService.isRankField(fieldId)) {
      errors.addError("fieldId", myHelper.getI18nHelper().getText("s.gen.sort.rank.error.no-field", fieldId));
      return Collections.emptyMap();
    }
    return mapOf("fieldId", fieldId);
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> params, @NotNull Map<String, Object> summaryParameters) {
    Long fieldId = StructureUtil.getSingleParameterLong(params, "fieldId");
    CustomField field = fieldId == null ? null : myFieldManager.getCustomFieldObject(fieldId);
    // The summary gets a null field name when the parameter is missing or the field no longer
    // exists.
    String fieldName = field == null ? null : field.getName();
    summaryParameters.put("fieldName", fieldName);
  }

  @NotNull
  private RankService getRankServiceOrThrow() throws GeneratorUnavailableException {
    RankService rankService = myIntegration.getRankService();
    if (rankService == null)
      throw new GeneratorUnavailableException("rank service is not found", myHelper.getI18nHelper().getText("s.gen.sort.rank.error.no-service"));
    return rankService;
  }
}
