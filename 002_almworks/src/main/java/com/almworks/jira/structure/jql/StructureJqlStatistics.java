/*
 * Counts how the structure JQL function is used, through the statistics manager, given the parsed
 * function arguments and whether they were valid. record first reads a thread-local structure id
 * that marks searches made from a structure search area. Invalid searches from such an area are
 * dropped. Valid searches get general counters, counters for the argument shape, counters for the
 * query text and counters for each relation kind, while invalid searches from anywhere else get
 * error counters. The two getRelationUsageStats overloads walk the unary relation tree and its
 * binary parts, and turn them into labels that become counter name suffixes.
 */
package com.almworks.jira.structure.jql;

import com.almworks.jira.structure.jql.model.BinaryRelation;
import com.almworks.jira.structure.jql.model.BinaryRelationMatcher;
import com.almworks.jira.structure.jql.model.BinaryRelations;
import com.almworks.jira.structure.jql.model.BinaryUnion;
import com.almworks.jira.structure.jql.model.Composition;
import com.almworks.jira.structure.jql.model.UnaryRelation;
import com.almworks.jira.structure.jql.model.UnaryRelationMatcher;
import com.almworks.jira.structure.services.DefaultStructureSearchService;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.La2;
import com.almworks.jira.structure.util.Util;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class StructureJqlStatistics {
  private final StructureStatisticsManager myStatisticsManager;

  public StructureJqlStatistics(StructureStatisticsManager statisticsManager) {
    myStatisticsManager = statisticsManager;
  }

  /**
   * The widget id is read once and drives both the early return and the later choice between the
   * widget branch and the error branch.
   */
  public void record(StructureJqlFunctionArgs sjqlFunArgs, boolean valid) {
    Long widgetStructureId = usedFromStructureSearchArea();
    // do not record invalid searches coming from a structure search area
    if (widgetStructureId != null && !valid) return;

    StructureJqlFunctionArgs.QueryType queryType = sjqlFunArgs.getType();
    if (valid) {
      myStatisticsManager.addTotalCountAsync("jqlFun");
      myStatisticsManager.addUniqueUserCountAsync("jqlFun.users");
      // A null query type still lets the general counters above be recorded; only the per-shape
      // counters are skipped.
      if (queryType != null) {
        String queryTypeStat = getQueryTypeStat(queryType);
        myStatisticsManager.addTotalCountAsync(queryTypeStat);
        // Unique users per shape are tracked only for shapes whose type reports hasSjql, while the
        // total count covers every shape.
        if (queryType.hasSjql()) myStatisticsManager.addUniqueUserCountAsync(queryTypeStat + ".users");
      }
      StructureQueryImpl query = sjqlFunArgs.getStructureQuery();
      if (query != null) {
        String sjql = query.getQueryString();
        if (sjql != null) {
          // Feeds the SJQL text length into an int value distribution, passing 40, 100, 200 and
          // 300 as its bounds.
          myStatisticsManager.addToIntValueDistrAsync("jqlFun.sjql.length", sjql.length(), 40, 100, 200, 300);
          // Adds 1.0 for text containing a newline and 0.0 otherwise, so the total equals the
          // number of multi-line queries.
          myStatisticsManager.addTotalCountAsync("jqlFun.sjql.multiLine", sjql.contains("\n") ? 1.0 : 0.0);
        }
        // The labels come back as a set, so a relation kind used several times in one query adds
        // only one to its "jqlFun.rel." counter.
        for (String relStat : getRelationUsageStats(query.getRelation())) myStatisticsManager.addTotalCountAsync("jqlFun.rel." + relStat);
      }
    }

    // Invalid widget searches have already returned, so this branch only sees valid ones, and
    // error counters only count searches made outside a widget.
    if (widgetStructureId != null) {
      myStatisticsManager.addTotalCountAsync("jqlFun.fromWidget");
      // The code treats the zero-argument shape and the one-argument SJQL shape as using the
      // default structure.
      boolean usingDefaultStructure = queryType == StructureJqlFunctionArgs.QueryType.ARGS_0 || queryType == StructureJqlFunctionArgs.QueryType.ARGS_1_SJQL;
      if (usingDefaultStructure && widgetStructureId != sjqlFunArgs.getStructure())
        myStatisticsManager.addTotalCountAsync("jqlFun.fromWidget.defaultStructureDiffersFromWidgets");
    } else if (!valid) {
      myStatisticsManager.addTotalCountAsync("jqlFun.error");
      myStatisticsManager.addUniqueUserCountAsync("jqlFun.error.users");
      String sjqlParseProblemKey = sjqlFunArgs.getSjqlParseProblemKey();
      // The parse problem key, when present, becomes the suffix of a per-problem error counter.
      if (sjqlParseProblemKey != null) myStatisticsManager.addTotalCountAsync("jqlFun.error." + sjqlParseProblemKey);
    }
  }

  /**
   * Maps each argument shape to its counter name; any other value falls back to "jqlFun.args.?".
   */
  private static String getQueryTypeStat(StructureJqlFunctionArgs.QueryType queryType) {
    switch (queryType) {
    case ARGS_0:
      return "jqlFun.args.0";
    case ARGS_1_SJQL:
      return "jqlFun.args.1-sjql";
    case ARGS_1_STRUCTURE:
      return "jqlFun.args.1-structure";
    case ARGS_2:
      return "jqlFun.args.2";
    default:
      return "jqlFun.args.?";
    }
  }

  /** The structure the current thread is searching in reference to, or null if there is none. */
  @Nullable
  private static Long usedFromStructureSearchArea() {
    return DefaultStructureSearchService.SEARCHING_IN_STRUCTURE.get();
  }

  /**
   * Reducer that merges the current label set into the accumulator in place and returns the
   * accumulator, so union and intersection children fold into one set.
   */
  private static final La2<Set<String>, Set<String>, Set<String>> collAddAll = new La2<Set<String>, Set<String>, Set<String>>() {
    @Override
    public Set<String> la(Set<String> acc, Set<String> cur) {
      acc.addAll(cur);
      return acc;
    }
  };

  /**
   * Empty, issue-list and JQL relations each yield a single label. A composition yields the labels
   * of its unary part plus one string for its binary part. A complement passes its child's labels
   * through. Union and intersection start from "or" and "and" and merge in their children's labels
   * through collAddAll. For example, a union of a JQL relation and an issue list gives {"or",
   * "jql", "issueList"}.
   */
  private static Set<String> getRelationUsageStats(@Nullable UnaryRelation rel) {
    // A null relation yields a fresh empty mutable set, which callers may add to.
    Set<String> no = Util.hashSet();
    return rel == null ? no : UnaryRelationMatcher.when(rel)
      .empty(Util.hashSet("empty"))
      .issueList(Util.hashSet("issueList"))
      .jql(Util.hashSet("jql"))
      .composition(new UnaryRelationMatcher.CaseComposition<Set<String>>() {
        @Override
        public Set<String> la(UnaryRelationMatcher.MatchStep<Set<String>> f, Composition c) {
          Set<String> s = f.match(c.getUnary());
          // Mutates the set returned for the unary part by adding the joined label of the binary
          // part.
          s.add(getRelationUsageStats(c.getBinary()));
          return s;
        }
      })
      .complement(no, La2.bind2(La.<Set<String>>self()).create())
      .union(Util.hashSet("or"), collAddAll)
      .intersection(Util.hashSet("and"), collAddAll);
  }

  /**
   * Joins the equivalence classes of a binary relation with "|". Issue, parent, ancestor and
   * previous-sibling relations map to their own class, and an inverse passes its child's classes
   * through unchanged. A union of a parent and an ancestor relation gives the parent class text,
   * "|", then the ancestor class text.
   */
  private static String getRelationUsageStats(BinaryRelation binary) {
    return Joiner.on("|").join(
      BinaryRelationMatcher.when(binary)
        .issue(BinaryRelations.EquivalenceClass.ISSUE.iterable())
        .parent(BinaryRelations.EquivalenceClass.PARENT.iterable())
        .ancestor(BinaryRelations.EquivalenceClass.ANCESTOR.iterable())
        .prevSibling(BinaryRelations.EquivalenceClass.PREV_SIBLING.iterable())
        .inverse(Collections.<BinaryRelations.EquivalenceClass>emptySet(), La2.bind2(La.<Iterable<BinaryRelations.EquivalenceClass>>self()).create())
        .union(new BinaryRelationMatcher.CaseUnion<Iterable<BinaryRelations.EquivalenceClass>>() {
          @Override
          public Iterable<BinaryRelations.EquivalenceClass> la(BinaryRelationMatcher.MatchStep<Iterable<BinaryRelations.EquivalenceClass>> f, BinaryUnion union) {
            // Concatenates the children's classes in child order; duplicates are not removed, so
            // the same class can appear twice in the joined text.
            return Iterables.concat(Iterables.transform(union.getChildren(), f.matchF));
          }
        })
    );
  }

}
