package com.almworks.jira.structure.query;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.query.StructureQuery;
import com.almworks.jira.structure.api.query.StructureQueryConstraint;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.statistics.StructureStatisticsRecorder;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.query.model.Complement;
import com.almworks.jira.structure.query.model.Composition;
import com.almworks.jira.structure.query.model.Constraint;
import com.almworks.jira.structure.query.model.Intersection;
import com.almworks.jira.structure.query.model.IssueList;
import com.almworks.jira.structure.query.model.JqlQuery;
import com.almworks.jira.structure.query.model.QueryContextImpl;
import com.almworks.jira.structure.query.model.RelationStructureOptimizer;
import com.almworks.jira.structure.query.model.RuntimeSearchException;
import com.almworks.jira.structure.query.model.UnaryRelation;
import com.almworks.jira.structure.query.model.UnaryRelations;
import com.almworks.jira.structure.query.model.Union;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.google.common.base.Suppliers;
import com.google.common.base.Joiner;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A structure query over the rows of a forest, made of a relation tree (the parser's or the builder's).
 */
public class StructureQueryImpl extends StructureQuery implements RelationBasedStructureQuery {
  private static final Logger log = LoggerFactory.getLogger(StructureQueryImpl.class);

  private final UnaryRelation myRelation;
  @Nullable
  private final String myQueryString;
  private final Services myServices;

  public StructureQueryImpl(UnaryRelation relation, @Nullable String queryString, Services services) {
    myRelation = relation;
    myQueryString = queryString;
    myServices = services;
  }

  @Override
  @NotNull
  public UnaryRelation getRelation() {
    return myRelation;
  }

  @Override
  @Nullable
  public String getQueryString() {
    return myQueryString;
  }

  @Override
  public String toString() {
    // Without original text, the text is rebuilt from the relation.
    return myQueryString != null ? myQueryString : UnaryRelations.toSjqlString(myRelation, myServices.helper.getJqlStringSupport());
  }

  /**
   * The JQL parts checked by the host's search service for the current user, the constraints by name and by their
   * own check of the arguments.
   */
  @Override
  @NotNull
  public MessageSet validate() {
    final MessageSet messages = new MessageSetImpl();
    final ApplicationUser user = StructureAuth.getUser();
    visit(myRelation, new Visitor() {
      @Override
      void jql(JqlQuery jql) {
        // A JQL leaf without a parsed query is not sent to the search service.
        if (jql.getQuery() != null)
          messages.addMessageSet(myServices.helper.getSearchService().validateQuery(user, jql.getQuery()));
      }

      @Override
      void constraint(Constraint constraint) {
        // Looked up on each validation, so a constraint whose plug-in is no longer enabled is
        // reported as unknown.
        StructureQueryConstraint c = myServices.constraintRegistry.getConstraint(constraint.getName());
        if (c == null)
          messages.addErrorMessage(StructureUtil.getTextInCurrentUserLocale("s.jql.error.unknown.constraint", constraint.getName()));
        else
          messages.addMessageSet(c.validate(constraint.getArguments()));
      }
    });
    return messages;
  }

  /**
   * The query text with the JQL sanitised for the current user and the keys of issues the user may not see hidden.
   */
  @Override
  @NotNull
  public String getSanitizedQueryString() {
    // Without original text, the rebuilt text is returned without the sanitizer pass.
    if (myQueryString == null)
      return toString();
    final ApplicationUser user = StructureAuth.getUser();
    final Set<String> notFound = new HashSet<>();
    visit(myRelation, new Visitor() {
      @Override
      void issueList(IssueList list) {
        for (String key : list.getIssueKeys()) {
          MutableIssue issue = myServices.helper.getIssueManager().getIssueByKeyIgnoreCase(key);
          // Missing issues and issues the user may not browse are handled alike, so the result
          // does not tell one from the other.
          if (issue == null || !myServices.helper.getPermissionManager().hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user))
            notFound.add(key);
        }
      }
    });
    StringBuilder sb = new StringBuilder();
    SjqlSanitizer sanitizer = new SjqlSanitizer(myQueryString, Collections.<String, Long>emptyMap(), notFound, myServices, user);
    while (sanitizer.hasNext())
      sb.append(sanitizer.next());
    // Leading and trailing whitespace from the sanitizer's pieces is removed.
    return sb.toString().trim();
  }

  @Override
  public LongIterator executeUnbuffered(@NotNull Forest forest) {
    return execute(forest).iterator();
  }

  @Override
  public IntIterator executeIndicesUnbuffered(@NotNull Forest forest) {
    QueryContextImpl context = new QueryContextImpl(forest, myServices);
    // The whole forest is the input; results are row indices.
    return eval(context, context.universum());
  }

  @Override
  public boolean checkRow(Long id, @NotNull Forest forest) {
    // A null id, or one missing from the forest, gives false.
    return id != null && checkIndex(forest.indexOf(id), forest);
  }

  @Override
  public boolean checkIndex(int rowIndex, Forest forest) {
    // An out-of-range index gives false without evaluating the query.
    if (rowIndex < 0 || rowIndex >= forest.size())
      return false;
    QueryContextImpl context = new QueryContextImpl(forest, myServices);
    // Only this one index is fed in, so true means the row matches.
    return eval(context, IntArray.create(rowIndex)).hasNext();
  }

  @Override
  @NotNull
  public LongArray execute(@NotNull Forest forest) {
    LongArray rows = new LongArray();
    // Indices become row ids, in the order the query returns them.
    for (IntIterator i : executeIndices(forest))
      rows.add(forest.getRow(i.value()));
    return rows;
  }

  @Override
  @NotNull
  public IntArray executeIndices(@NotNull Forest forest) {
    return new IntArray(executeIndicesUnbuffered(forest));
  }

  private IntIterator eval(QueryContextImpl context, com.almworks.integers.IntIterable input) {
    IntArray result = new IntArray();
    try {
      // On a search failure the error is logged, not thrown; rows added before the failure are
      // kept, so the result may be partial or empty.
      result.addAll(UnaryRelations.eval(myRelation, context, input));
    } catch (RuntimeSearchException e) {
      log.error("SearchException when searching for {" + this + "}", e.getSearchException());
    }
    // Counted on every evaluation, including failed ones; a null recorder means no count.
    if (myServices.statistics != null)
      myServices.statistics.addTotalCountAsyncSafe("structureQuery");
    return result.iterator();
  }

  @Override
  public boolean equals(Object that) {
    if (this == that)
      return true;
    // Any relation-based query can be equal to this one, not only this class.
    if (!(that instanceof RelationBasedStructureQuery))
      return false;
    // Both relations are optimized first, so equivalent forms compare equal.
    return UnaryRelations.equals(RelationStructureOptimizer.optimize(myRelation),
      RelationStructureOptimizer.optimize(((RelationBasedStructureQuery) that).getRelation()));
  }

  @Override
  public int hashCode() {
    // Must agree with equals, so the hash is taken from the same optimized relation.
    return UnaryRelations.EQUIVALENCE_CLASS.match(RelationStructureOptimizer.optimize(myRelation)).hashCode();
  }

  /** Visits the leaves of a relation tree. */
  private abstract static class Visitor {
    void jql(JqlQuery jql) {}
    void constraint(Constraint constraint) {}
    void issueList(IssueList list) {}
  }

  private static void visit(UnaryRelation relation, final Visitor visitor) {
    // The case order is: empty, issue list, JQL, constraint, composition, complement, union,
    // intersection. For a composition only its unary operand is walked.
    relation.match(new UnaryRelation.Cases<Void>(
      Suppliers.<Void>ofInstance(null),
      new La<IssueList, Void>() { public Void la(IssueList r) { visitor.issueList(r); return null; } },
      new La<JqlQuery, Void>() { public Void la(JqlQuery r) { visitor.jql(r); return null; } },
      new La<Constraint, Void>() { public Void la(Constraint r) { visitor.constraint(r); return null; } },
      new La<Composition, Void>() { public Void la(Composition r) { visit(r.getUnary(), visitor); return null; } },
      new La<Complement, Void>() { public Void la(Complement r) { visit(r.getRelation(), visitor); return null; } },
      new La<Union, Void>() { public Void la(Union r) { for (UnaryRelation c : r.getChildren()) visit(c, visitor); return null; } },
      new La<Intersection, Void>() { public Void la(Intersection r) { for (UnaryRelation c : r.getChildren()) visit(c, visitor); return null; } }));
  }

  /**
   * What a query needs to run: the plug-in helper, the row manager, the query constraints, and where it counts its
   * use (null: not counted).
   */
  public static class Services {
    public final StructurePluginHelper helper;
    public final RowManager rowManager;
    public final StructureQueryConstraintRegistry constraintRegistry;
    @Nullable
    public final StructureStatisticsRecorder statistics;

    public Services(StructurePluginHelper helper, RowManager rowManager, StructureQueryConstraintRegistry constraintRegistry,
      @Nullable StructureStatisticsRecorder statistics)
    {
      this.helper = helper;
      this.rowManager = rowManager;
      this.constraintRegistry = constraintRegistry;
      this.statistics = statistics;
    }

    /**
     * Queries built with these services are not counted.
     */
    public static Services withoutStatistics(StructurePluginHelper helper, RowManager rowManager,
      StructureQueryConstraintRegistry constraintRegistry)
    {
      return new Services(helper, rowManager, constraintRegistry, null);
    }
  }
}
