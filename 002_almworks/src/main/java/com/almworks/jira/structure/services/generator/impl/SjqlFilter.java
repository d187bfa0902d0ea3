/*
 * Filters forest rows by an sjql query evaluated against the preview forest. getFilterFunction
 * parses the query text and, when the query contains a JQL part, adds an item change filter
 * covering every issue in the forest. It then evaluates the query with generator rows excluded.
 * The matching row ids are frozen into a set that SjqlFilterFunction checks. The form methods copy
 * the query text into the edit form and validate it when parameters are rebuilt from the form.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.integers.IntIterator;
import com.almworks.integers.IntOpenHashSet;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongListSet;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.generator.GeneratorPreset;
import com.almworks.jira.structure.api2g.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api2g.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.jql.StructureQueryConstraintRegistry;
import com.almworks.jira.structure.jql.StructureQueryImpl;
import com.almworks.jira.structure.jql.StructureQueryParserImpl;
import com.almworks.jira.structure.jql.model.QueryContextImpl;
import com.almworks.jira.structure.jql.model.UnaryRelation;
import com.almworks.jira.structure.jql.model.UnaryRelationMatcher;
import com.almworks.jira.structure.jql.model.UnaryRelations;
import com.almworks.jira.structure.services2g.row.RowUtil;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.La2;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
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
   * Combiner for CONTAINS_JQL: a composite node contains JQL when any of its parts does.
   */
  private final static La2<Boolean, Boolean, Boolean> OR = new La2<Boolean, Boolean, Boolean>() {
    public Boolean la(Boolean a, Boolean b) {
      return a || b;
    }
  };

  // Tells whether the query contains a JQL constraint anywhere in it
  private final static UnaryRelationMatcher.MatchStep<Boolean> CONTAINS_JQL =
      UnaryRelationMatcher.jumpToJql(La.<UnaryRelation>constantFalse())
          .jql(true)
          .constraint(false)
          .composition(false, OR)
          .complement(false, OR)
          .union(false, OR)
          .intersection(false, OR);

  /**
   * The same key names the query text in generator parameters, in the form and in validation
   * errors.
   */
  private static final String SJQL_FIELD = "sjql";
  private final StructurePluginHelper myHelper;
  private final StructureQueryParserImpl myParser;
  private final RowManager myRowManager;
  private final StructureQueryConstraintRegistry myConstraintRegistry;

  public SjqlFilter(StructurePluginHelper helper, StructureQueryParserImpl parser, RowManager manager, StructureQueryConstraintRegistry constraintRegistry) {
    myHelper = helper;
    myParser = parser;
    myRowManager = manager;
    myConstraintRegistry = constraintRegistry;
  }

  @Nullable
  @Override
  public FilterFunction getFilterFunction(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context) {
    // A missing or blank query produces no filter function.
    String sjql = StructureUtil.getSingleParameter(parameters, SJQL_FIELD);
    if (StringUtils.isBlank(sjql)) {
      return null;
    }

    try {
      // Parsing errors are logged at debug level and give a null function, so a bad stored query
      // does not fail generation.
      UnaryRelation query = myParser.parse(sjql).getRelation();
      final ItemForest itemForest = context.previewForest();

      // The change filter is registered before evaluation and is based on the whole forest, not
      // just the matched rows.
      filterItemUpdates(context, query, itemForest.getForest());

      LongArray matchingRowsList = execute(query, itemForest);
      // setFromSortedUniqueList requires sorted, duplicate-free input, which sortUnique provides
      // here.
      matchingRowsList.sortUnique();

      return new SjqlFilterFunction(LongListSet.setFromSortedUniqueList(matchingRowsList));
    } catch (StructureException e) {
      log.debug("Parse exception ({}): {}", sjql, e.getLocalizedMessage(StructureAuth.getUser()));
      return null;
    }
  }

  private LongArray execute(UnaryRelation query, ItemForest itemForest) {
    Forest forest = itemForest.getForest();
    // Services are built without statistics and with the row manager and constraint registry, for
    // this evaluation only.
    StructureQueryImpl.Services queryServices = StructureQueryImpl.Services.withoutStatistics(myHelper, myRowManager, myConstraintRegistry);

    QueryContextImpl queryContext = new QueryContextImpl(forest, queryServices);
    // Generator rows are hidden from evaluation, so they can never appear in the result.
    queryContext.setFilter(new NoGenerators(itemForest));

    // Evaluation yields forest indices, which are converted to row ids through forest.getRow.
    IntIterator matchingIndices = UnaryRelations.eval(query, queryContext, queryContext.universum());
    LongArray matchingRows = new LongArray();
    for (final IntIterator idx : matchingIndices)
      matchingRows.add(forest.getRow(idx.value()));
    return matchingRows;
  }

  private void filterItemUpdates(StructureGenerator.GenerationContext context, UnaryRelation query, Forest forest) {
    if (CONTAINS_JQL.match(query)) { // the query needs JQL engine calls, need to refresh everything that's matched or was matched by JQL criteria
      // Issue ids are collected from every row of the forest, whether or not the query matches it.
      LongOpenHashSet issues = Util.collectIssueIds(forest.getRows(), new LongOpenHashSet(), myRowManager);
      context.addItemChangeFilter(BasicItemChangeFilter.forIssues(issues));
    }
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters,
      @NotNull Map<String, Object> form) throws GeneratorUnavailableException
  {
    // The raw query text is copied as is, including null or blank text.
    form.put(SJQL_FIELD, StructureUtil.getSingleParameter(parameters, SJQL_FIELD));
  }

  @Override
  @NotNull
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors)
      throws GeneratorUnavailableException
  {
    // A blank query gets the localized missing-query error. Otherwise every validation message, or
    // the parse exception's message, is added under the sjql field.
    String sjqlText = StructureUtil.getSingleParameter(form, SJQL_FIELD);
    if (StringUtils.isBlank(sjqlText))
      errors.addError(SJQL_FIELD, myHelper.getI18n().getText("s.ext.gen.filter.sjql.param.sjql.error.no-sjql"));
    else
      try {
        for (String errorMessage : myParser.parse(sjqlText).validate().getErrorMessages())
          errors.addError(SJQL_FIELD, errorMessage);
      } catch (StructureException e) {
        errors.addError(SJQL_FIELD, e.getLocalizedMessage());
      }

    // The text is returned even when errors were recorded, so the caller must consult the error
    // collection.
    return mapOf(
        SJQL_FIELD, sjqlText
    );
  }

  @Override
  @Nullable
  public List<GeneratorPreset> getPresets() {
    return super.getPresets();
  }

  /**
   * All evaluation happened in getFilterFunction, so matching is a set lookup, and rows outside
   * the preview forest never match.
   */
  private static class SjqlFilterFunction implements FilterFunction {
    private final LongSet myMatchingRows;

    public SjqlFilterFunction(LongSet matchingRows) {
      myMatchingRows = matchingRows;
    }

    @Override
    public boolean matches(@NotNull StructureRow row) {
      return myMatchingRows.contains(row.getRowId());
    }
  }

  /**
   * Query context filter that rejects generator rows and caches the indices already found to be
   * generators.
   */
  private static class NoGenerators implements QueryContextImpl.Filter {
    private final ItemForest myItemForest;
    private final Forest myForest;
    private final IntOpenHashSet myGeneratorRows;

    private NoGenerators(ItemForest itemForest) {
      myItemForest = itemForest;
      myForest = myItemForest.getForest();
      myGeneratorRows = new IntOpenHashSet();
    }

    @Override
    public boolean matches(int index) {
      // A cached index is rejected without looking up its row again; only generator results are
      // cached, so other rows are rechecked on every call.
      if (myGeneratorRows.contains(index))
        return false;
      boolean isGenerator = RowUtil.isGenerator(myItemForest.getRow(myForest.getRow(index)));
      if (isGenerator)
        myGeneratorRows.add(index);
      return !isGenerator;
    }
  }
}
