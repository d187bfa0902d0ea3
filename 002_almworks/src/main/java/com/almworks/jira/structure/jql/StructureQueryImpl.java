/*
 * Wraps a unary relation as a structure query that runs over a Forest, together with the optional
 * SJQL text it came from. Every execution path (issue list, row indices, issue ids, single-issue
 * check) goes through execute0. execute0 checks permission in canExecute, builds a QueryContext,
 * evaluates the relation over forest row indices and passes matches to a collector that each
 * caller adapts. The last validator is cached with its searcher and reused until a different
 * searcher appears, and both getSanitizedQueryString and canExecute read it. Equality and hashing
 * compare optimized relations, not text.
 */
package com.almworks.jira.structure.jql;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollector;
import com.almworks.integers.IntCollectorAdapter;
import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.query.StructureQuery;
import com.almworks.jira.structure.jql.model.QueryContext;
import com.almworks.jira.structure.jql.model.RelationBuilder;
import com.almworks.jira.structure.jql.model.RelationStructureOptimizer;
import com.almworks.jira.structure.jql.model.RuntimeSearchException;
import com.almworks.jira.structure.jql.model.UnaryRelation;
import com.almworks.jira.structure.jql.model.UnaryRelationMatcher;
import com.almworks.jira.structure.jql.model.UnaryRelations;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureQueryImpl extends StructureQuery implements RelationBasedStructureQuery {
  private static final Logger log = LoggerFactory.getLogger(StructureQueryImpl.class);
  /**
   * Not final because setBackwardsCompatibilityPatch may replace it after construction.
   */
  private UnaryRelation myRelation;
  @Nullable
  private final String myQueryString;
  private final StructurePluginHelper myHelper;
  @Nullable
  private final StructureStatisticsManager myStatisticsManager;

  /**
   * Last validator built, remembering the searcher it was built for; null until the first
   * validation.
   */
  private StructureQueryValidator myValidator;

  public StructureQueryImpl(UnaryRelation relation, @Nullable String queryString, StructurePluginHelper helper,
    @Nullable StructureStatisticsManager statisticsManager)
  {
    myRelation = relation;
    myQueryString = queryString;
    myHelper = helper;
    myStatisticsManager = statisticsManager;
  }

  @Override
  @NotNull
  public UnaryRelation getRelation() {
    return myRelation;
  }

  @Nullable
  public String getQueryString() {
    return myQueryString;
  }

  @Override
  @NotNull
  public String toString() {
    // Without source text, the relation is rendered back into SJQL through the helper's JQL string
    // support.
    return myQueryString != null ? myQueryString : UnaryRelations.toSjqlString(myRelation, myHelper.getJqlStringSupport());
  }

  @Override
  @NotNull
  public MessageSet validate(@Nullable User searcher) {
    MessageSet mset = new MessageSetImpl();
    // The public overload always validates with forExecution set to true.
    validate(searcher, mset, true);
    return mset;
  }

  public void validate(@Nullable User searcher, @NotNull MessageSet mset, boolean forExecution) {
    if (myHelper != null) {
      myValidator = new StructureQueryValidator(this, mset, searcher, myHelper, forExecution);
      myValidator.validate();
    } else {
      log.warn("Cannot validate: no helper");
    }
  }

  /**
   * Revalidates when nothing is cached or the searcher changed; two null searchers count as the
   * same. A cached null searcher with user A returns true, while a cached A with A returns false.
   */
  private boolean shouldValidate(User user) {
    if (myValidator == null) {
      return true;
    }

    User searcher = myValidator.getSearcher();
    return searcher == null ? user != null : !searcher.equals(user);
  }

  @Override
  @NotNull
  public String getSanitizedQueryString(User user) {
    if (shouldValidate(user)) {
      validate(user);
    }
    return myValidator.sanitizeQueryString();
  }

  /**
   * If the relation is empty or an issue list, replaces it with "issue or descendant of" this query.
   */
  public void setBackwardsCompatibilityPatch() {
    // Only an issue-list relation yields true here; empty and every other kind yield false.
    if (UnaryRelationMatcher.when(myRelation).empty(false).issueList(true).otherwise(false))
      myRelation = ((RelationBuilder.RelationHead) RelationBuilder.relation().issue.or().descendant.of.query(this)).build();
  }

  @NotNull
  public List<MutableIssue> execute(@NotNull final Forest forest, @Nullable User searcher, boolean overrideSecurityCheck) {
    final IssueManager issueManager = myHelper.getIssueManager();
    final List<MutableIssue> issues = Lists.newArrayList();
    execute0(searcher, forest, overrideSecurityCheck, null,
      new IntCollectorAdapter() {
        @Override public void add(int idx) {
          // Turns each matched row index into an issue id and loads the issue; ids that load no
          // issue are skipped, so the list can be shorter than the match count.
          long issueId = forest.getIssue(idx);
          MutableIssue issue = issueManager.getIssueObject(issueId);
          if (issue != null) {
            issues.add(issue);
          }
        }
      });
    return issues;
  }

  @NotNull
  public IntArray executeIndices(@NotNull final Forest forest, @Nullable User searcher, boolean overrideSecurityCheck) {
    final IntArray buffer = new IntArray();
    // A null input set makes execute0 evaluate over every forest row.
    execute0(searcher, forest, overrideSecurityCheck, null, buffer);
    return buffer;
  }

  @Override
  @NotNull
  public LongArray executeIds(@NotNull final Forest forest, @Nullable User searcher, boolean overrideSecurityCheck) {
    final LongArray buffer = new LongArray();
    execute(forest, searcher, overrideSecurityCheck, buffer);
    return buffer;
  }

  public void execute(@NotNull final Forest forest, @Nullable User searcher, boolean overrideSecurityCheck, @NotNull final LongCollector issueIdsCollector) {
    execute0(searcher, forest, overrideSecurityCheck, null,
      new IntCollectorAdapter() {
        @Override public void add(int idx) {
          issueIdsCollector.add(forest.getIssue(idx));
        }
      });
  }

  @Override
  public boolean checkIssue(Long issueId, @NotNull Forest forest, @Nullable User searcher, boolean overrideSecurityCheck) {
    if (issueId == null) {
      return false;
    }
    // An index outside 0 to size minus one is rejected by checkIssueIndex, which then returns
    // false.
    int issueIdx = forest.indexOf(issueId);
    return checkIssueIndex(issueIdx, forest, searcher, overrideSecurityCheck);
  }

  public boolean checkIssueIndex(int issueIndex, Forest forest, User searcher, boolean overrideSecurityCheck) {
    if (issueIndex < 0 || forest.size() <= issueIndex) {
      return false;
    }

    IntArray res = new IntArray(1);
    // Evaluates with only this row as input, so the result is either empty or that single row, as
    // the assertion checks.
    execute0(searcher, forest, overrideSecurityCheck, new IntIterator.Single(issueIndex), res);
    assert res.isEmpty() || res.size() == 1 && res.get(0) == issueIndex;
    return !res.isEmpty();
  }

  private void execute0(User searcher, Forest forest, boolean overrideSecurityCheck, /*nullable*/IntIterable inputIdxs, IntCollector resultIdxs) {
    if (canExecute(searcher, overrideSecurityCheck)) {
      QueryContext context = new QueryContext(forest, searcher, myHelper, overrideSecurityCheck);
      // Without explicit input, the context's universum supplies the candidate rows.
      if (inputIdxs == null)
        inputIdxs = context.universum();
      try {
        // Matches reach the collector during evaluation, so rows added before a failure stay in
        // the caller's buffer.
        UnaryRelations.eval(myRelation, context, inputIdxs, resultIdxs);
      } catch (RuntimeSearchException e) {
        // log the failure instead of propagating it
        log.error("SearchException when searching for {" + this + "}", e.getSearchException());
      }
      // Usage is recorded whenever execution is permitted, even if evaluation failed.
      recordUsage();
    }
  }

  private boolean canExecute(User searcher, boolean overrideSecurityCheck) {
    // Overriding the security check skips validation entirely.
    if (overrideSecurityCheck) {
      return true;
    }
    if (shouldValidate(searcher)) {
      MessageSet mset = new MessageSetImpl();
      validate(searcher, mset, true);
      if (mset.hasAnyErrors()) {
        log.debug("Cannot execute Structure query {" + this + "}: validation failed with the following errors\n" +
          Joiner.on("\n").join(mset.getErrorMessages())
        );
        return false;
      }
    }
    // When the searcher has not changed, the cached validator's verdict is reused without
    // validating again.
    return myValidator.isValid();
  }

  private void recordUsage() {
    if (myStatisticsManager != null) {
      myStatisticsManager.addTotalCountAsync("structureQuery");
    }
  }

  @Override
  public boolean equals(Object that) {
    if (this == that) {
      return true;
    }
    if (!(that instanceof RelationBasedStructureQuery)) {
      return false;
    }

    // Both sides are optimized first, so relations that optimize to the same form compare equal
    // even if their text differs.
    UnaryRelation thisRelation = RelationStructureOptimizer.optimize(myRelation);
    UnaryRelation thatRelation = RelationStructureOptimizer.optimize(((RelationBasedStructureQuery) that).getRelation());
    return UnaryRelations.equals(thisRelation, thatRelation);
  }

  @Override
  public int hashCode() {
    // Hashes the equivalence class of the optimized relation, matching the optimization used in
    // equals.
    return UnaryRelations.EQUIVALENCE_CLASS.match(RelationStructureOptimizer.optimize(myRelation)).hashCode();
  }
}
