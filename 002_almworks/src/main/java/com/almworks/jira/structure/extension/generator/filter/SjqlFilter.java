/*
 * Keeps rows that match a structure query and leaves automation rows out of the evaluation.
 * getFilterFunction parses the query text and, when the query has a JQL part, registers an item
 * change filter over the forest's issues. It then evaluates the query once over the preview forest
 * and wraps the matching row ids in SjqlFilterFunction, which only does set lookups. NoAutomations
 * is the row filter the query context uses during that evaluation. buildParametersFromForm
 * sanitizes and validates the text, collecting parse and validation messages as form errors.
 * addParametersToForm copies the stored text back into the form.
 */
package com.almworks.jira.structure.extension.generator.filter;

import com.almworks.integers.IntIterator;
import com.almworks.integers.IntOpenHashSet;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongListSet;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.GeneratorPreset;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.StructureRows;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.La2;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.JQLUtil;
import com.almworks.jira.structure.query.StructureQueryConstraintRegistry;
import com.almworks.jira.structure.query.StructureQueryImpl;
import com.almworks.jira.structure.query.StructureQueryParserImpl;
import com.almworks.jira.structure.query.model.QueryContextImpl;
import com.almworks.jira.structure.query.model.UnaryRelation;
import com.almworks.jira.structure.query.model.UnaryRelationMatcher;
import com.almworks.jira.structure.query.model.UnaryRelations;
import com.atlassian.jira.util.ErrorCollection;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SjqlFilter extends AbstractGenerator.Filter {
  private final static Logger log = LoggerFactory.getLogger(SjqlFilter.class);
  
  /**
   * Serves as the combining step in CONTAINS_JQL's composite cases, so a composite relation counts
   * as containing JQL when any of its parts does.
   */
  private static final La2<Boolean,Boolean,Boolean> OR = new La2<Boolean, Boolean, Boolean>() {
    @Override
    public Boolean la(Boolean b1, Boolean b2) {
      return b1 || b2;
    }
  };

  // Tells whether the query contains a JQL part anywhere in it
  private static final UnaryRelationMatcher.MatchStep<Boolean> CONTAINS_JQL =
    UnaryRelationMatcher.jumpToJql(La.constantFalse()).jql(true).constraint(false)
      .composition(false, OR)
      .complement(false, OR)
      .union(false, OR)
      .intersection(false, OR);

  private static final String SJQL_FIELD = "sjql";

  private final StructurePluginHelper myHelper;
  private final StructureQueryParserImpl myParser;
  private final RowManager myRowManager;
  private final StructureQueryConstraintRegistry myConstraintRegistry;

  public SjqlFilter(StructurePluginHelper helper,
    StructureQueryParserImpl parser, RowManager rowManager,
    StructureQueryConstraintRegistry constraintRegistry)
  {
    myHelper = helper;
    myParser = parser;
    myRowManager = rowManager;
    myConstraintRegistry = constraintRegistry;
  }

  @Nullable
  @Override
  public FilterFunction getFilterFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context) {
    String sjql = StructureUtil.getSingleParameter(parameters, SJQL_FIELD);
    // Blank text gives no filter function.
    if (StringUtils.isBlank(sjql)) {
      return null;
    }

    try {
      UnaryRelation query = myParser.parse(sjql).getRelation();
      ItemForest itemForest = context.previewForest();

      // Runs before evaluation and depends only on the shape of the query, not on its results.
      filterItemUpdates(context, query, itemForest.getForest());

      LongArray matchingRowsList = execute(query, itemForest);
      // setFromSortedUniqueList needs sorted input without duplicates, hence sortUnique here. For
      // example, rows [7, 3, 7] become [3, 7].
      matchingRowsList.sortUnique();

      return new SjqlFilterFunction(LongListSet.setFromSortedUniqueList(matchingRowsList));
    } catch (StructureException e) {
      log.debug("Parse exception ({}): {}", sjql, e.getLocalizedMessage(StructureAuth.getUser()));
      return null;
    }
  }

  private LongArray execute(UnaryRelation query, ItemForest itemForest) {
    Forest forest = itemForest.getForest();

    // Statistics are not collected for this evaluation.
    StructureQueryImpl.Services queryServices = StructureQueryImpl.Services.withoutStatistics(myHelper, myRowManager, myConstraintRegistry);
    QueryContextImpl queryContext = new QueryContextImpl(forest, queryServices);
    // The context consults NoAutomations for each row index, which keeps automation rows out of
    // the evaluation.
    queryContext.setFilter(new NoAutomations(itemForest));

    // Evaluation yields forest indices, not row ids, so each index is mapped back through
    // forest.getRow.
    IntIterator matchingIndices = UnaryRelations.eval(query, queryContext, queryContext.universum());
    LongArray matchingRows = new LongArray();
    for (IntIterator idx : matchingIndices) {
      matchingRows.add(forest.getRow(idx.value()));
    }
    return matchingRows;
  }

  private void filterItemUpdates(GenerationContext context, UnaryRelation query, Forest forest) {
    // Only queries with a JQL part register the change filter. For other queries, no issue set is
    // collected.
    if (CONTAINS_JQL.match(query)) {
      LongOpenHashSet issues = myRowManager.collectIssueIds(forest.getRows(), new LongOpenHashSet());
      context.addItemChangeFilter(BasicItemChangeFilter.forIssues(issues));
    }
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) throws GeneratorUnavailableException {
    form.put(SJQL_FIELD, StructureUtil.getSingleParameter(parameters, SJQL_FIELD));
  }

  @NotNull
  @Override
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) throws GeneratorUnavailableException {
    String sjqlText = JQLUtil.sanitizeJQL(StructureUtil.getSingleParameter(form, SJQL_FIELD));
    // A blank query is reported as an error. Otherwise each validation message, or the parse
    // failure's message, is added under the sjql field.
    if (StringUtils.isBlank(sjqlText)) {
      errors.addError(SJQL_FIELD, myHelper.getI18n().getText("s.ext.gen.filter.sjql.param.sjql.error.no-sjql"));
    } else {
      try {
        for (String errorMessage : myParser.parse(sjqlText).validate().getErrorMessages())
          errors.addError(SJQL_FIELD, errorMessage);
      } catch (StructureException e) {
        errors.addError(SJQL_FIELD, e.getLocalizedMessage());
      }
    }
    // The sanitized text is returned even when errors were added.
    return mapOf(SJQL_FIELD, sjqlText);
  }

  @Nullable
  @Override
  public List<GeneratorPreset> getPresets() {
    // Returns whatever the base class provides; this class defines no presets of its own.
    return super.getPresets();
  }

  private static class SjqlFilterFunction implements FilterFunction {
    private final LongSet myMatchingRows;

    public SjqlFilterFunction(LongSet matchingRows) {
      myMatchingRows = matchingRows;
    }

    @Override
    public boolean matches(@NotNull StructureRow row) {
      // The test is a lookup in the set computed in getFilterFunction, so a row that was not in
      // the preview forest at that time never matches.
      return myMatchingRows.contains(row.getRowId());
    }
  }

  private static class NoAutomations implements QueryContextImpl.Filter {
    private final ItemForest myItemForest;
    private final Forest myForest;
    /**
     * Caches indices already found to be automation rows. Indices found not to be automations are
     * not cached, so they are checked again on every call.
     */
    private final IntOpenHashSet myAutomationRows;

    private NoAutomations(ItemForest itemForest) {
      myItemForest = itemForest;
      myForest = myItemForest.getForest();

      myAutomationRows = new IntOpenHashSet();
    }

    @Override
    public boolean matches(int index) {
      if (myAutomationRows.contains(index))
        return false;
      // Maps the index to a row id and then to a StructureRow before testing it with
      // StructureRows.isAutomation.
      boolean isAutomation = StructureRows.isAutomation(myItemForest.getRow(myForest.getRow(index)));
      if (isAutomation)
        myAutomationRows.add(index);
      return !isAutomation;
    }
  }
}
