/*
 * Decides how edits to rows produced by a query-based inserter are handled, given the inserter's
 * query. An added fragment is accepted as an empty effect only when three things hold. It must sit
 * at the top level, be flat, and contain only issues that the query matches. Other adds are
 * blocked or yielded. Moves and removals are always blocked. Subclasses supply the three messages.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.integers.AbstractLongCollector;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.auth.AuthContext;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.StructurePosition;
import com.almworks.jira.structure.api2g.generator.UpdateHandlingGenerator;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.util.CallableE;
import com.almworks.structure.commons.util.Break;
import com.almworks.structure.commons.util.EmptyEffect;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.query.Query;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class QueryUpdateHandler implements UpdateHandlingGenerator.Inserter.InserterUpdateHandler {
  private static final Logger logger = LoggerFactory.getLogger(QueryUpdateHandler.class);

  // Stops matching as soon as the first issue is reported
  private static final LongCollector BREAK = new AbstractLongCollector() {
    // Throwing Break aborts matchIssuesSorted at its first reported issue; isMatchingIssues
    // catches it.
    @Override
    public void add(long value) {
      throw new Break();
    }
  };

  private final Query myQuery;
  private final StructurePluginHelper myHelper;

  public QueryUpdateHandler(Query query, StructurePluginHelper helper) {
    myQuery = query;
    myHelper = helper;
  }

  @Override
  public void addFragment(@NotNull ItemForest fragment, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context) {
    // Row id 0 under the position means top level. The cheap structural checks run before the
    // search, and a failing top-level add is blocked while any nested add is yielded.
    if (to.getUnder().getRowId() == 0 && isFlatForest(fragment) && isMatchingIssues(fragment, context)) {
      context.effect(EmptyEffect.INSTANCE, null);
    } else if (to.getUnder().getRowId() == 0) {
      context.block(getAddBlockedMessage());
    } else {
      context.yield(getAddBlockedMessage());
    }
  }

  private boolean isFlatForest(@NotNull ItemForest fragment) {
    // A fragment is flat when no row has depth 1, which means every row is a root.
    return fragment.getForest().getDepths().indexOf(1) < 0;
  }

  private boolean isMatchingIssues(@NotNull final ItemForest fragment, @NotNull StructureGenerator.HandlingContext context) {
    final LongArray issues = new LongArray(fragment.getForest().size());
    for (LongIterator it : fragment.getForest().getRows()) {
      StructureRow row = fragment.getRow(it.value());
      // A single non-issue row makes the whole fragment unacceptable without searching.
      if (!CoreIdentities.isIssue(row.getItemId())) {
        return false;
      }
      // NEW_ISSUE placeholders are not searched; a fragment made only of them is accepted at once.
      if (!CoreIdentities.NEW_ISSUE.equals(row.getItemId())) {
        issues.add(row.getItemId().getLongId());
      }
    }
    if (issues.isEmpty()) {
      return true;
    }
    // matchIssuesSorted is handed a sorted, duplicate-free list.
    issues.sortUnique();
    // The auth context comes from the handling context when present, otherwise
    // AuthContext.CURRENT, and the search runs inside its sudo.
    AuthContext authContext = (AuthContext) context.getObject(AuthContext.class);
    if (authContext == null) {
      authContext = AuthContext.CURRENT;
    }
    try {
      return Boolean.TRUE.equals(authContext.sudo(new CallableE<Boolean, SearchException>() {
        @Override
        public Boolean call() throws SearchException {
          try {
            // With collectMatching false the issues the query does not match are reported, and
            // BREAK stops at the first of them. Returning normally means none was reported, so an
            // add is accepted only when the query matches every one of these issues.
            myHelper.matchIssuesSorted(issues, myQuery, false, BREAK);
            return true;
          } catch (Break b) {
            return false;
          }
        }
      }));
    } catch (SearchException e) {
      // A failed search counts as not matching, so the add falls through to block.
      logger.warn("Search error", e);
      return false;
    }
  }

  @Override
  public void moveRow(@NotNull StructureRow row, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context) {
    // Any move is refused regardless of the target position.
    context.block(getMoveBlockedMessage());
  }

  @Override
  public void removeRow(@NotNull final StructureRow row, @NotNull StructureGenerator.HandlingContext context) {
    context.block(getRemoveBlockedMessage());
  }

  protected abstract String getAddBlockedMessage();

  protected abstract String getMoveBlockedMessage();

  protected abstract String getRemoveBlockedMessage();
}
