/*
 * Validates a parsed structure query and records every problem as an error or warning in the
 * caller's MessageSet. validate runs four independent checks in a fixed order. The JQL parts of
 * the relation are joined with OR and checked as one query. Issue ids and keys are resolved, then
 * checked for visibility and for enabled projects. Constraints are checked against the registry.
 * Last, saved-filter references are walked to find cycles. Resolved and unresolved issue
 * references are kept on the instance, and sanitizeQueryString passes them to the sanitizer, so it
 * validates first when validation has not yet run.
 */
package com.almworks.jira.structure.jql;

import com.almworks.integers.AbstractLongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjListMap;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.jql.model.UnaryRelation;
import com.almworks.jira.structure.jql.model.UnaryRelationMatcher;
import com.almworks.jira.structure.util.DelegatingSingleElementSet;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.JiraUsers;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.La2;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.issue.search.searchers.util.RecursiveClauseVisitor;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContextImpl;
import com.atlassian.jira.jql.resolver.SavedFilterResolver;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.collect.CollectionUtil;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.Operand;
import com.google.common.base.Joiner;
import com.google.common.base.Suppliers;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state of validating one query: the two issue collections below are filled during
 * validate and read later by sanitizeQueryString, so an instance is tied to the query it was built
 * with.
 */
public class StructureQueryValidator {
  private static final Logger log = LoggerFactory.getLogger(StructureQueryValidator.class);

  private final StructureQueryImpl myQuery;
  private final MessageSet myMset;
  private final User mySearcher;
  private final StructurePluginHelper myHelper;
  private final I18nHelper myI18n;
  /**
   * When false, cycle detection also checks whether nested filters lead back to the filter
   * currently open in the user's session.
   */
  private final boolean myForExecution;
  private final UnaryRelation myRelation;
  /**
   * Maps each issue reference as written in the query (a decimal id or a key) to the id it
   * resolved to; filled by resolveAllIssues.
   */
  private final Map<String, Long> myIssueResolutions = Maps.newHashMap();
  /**
   * References that could not be resolved or that the searcher cannot see; reported together as
   * one error.
   */
  private final Set<String> myNotFoundIssues = Sets.newHashSet();
  /**
   * Read from a system property, default 0; with 0 no map size is below it, so visibility is
   * always checked by a single search, while a value such as 50 checks fewer than 50 issues one by
   * one.
   */
  private final int myUseMatchIssuesThreshold = Integer.getInteger("structure.jql.validator.matchIssuesThreshold", 0);

  private boolean myValidated;

  public StructureQueryValidator(StructureQueryImpl query, MessageSet mset, User searcher, StructurePluginHelper helper,
    boolean forExecution)
  {
    myQuery = query;
    myRelation = query.getRelation();
    myMset = mset;
    mySearcher = searcher;
    myHelper = helper;
    myI18n = helper.getI18n(searcher);
    myForExecution = forExecution;
  }

  /**
   * Issues are resolved before sanitizing needs them; no check stops the later ones, so one query
   * can collect messages from all four.
   */
  public void validate() {
    validateInnerJql();
    validateReferencedIssues();
    validateConstraints();
    detectCircularFilterReference();
    myValidated = true;
  }

  /**
   * Only errors count; warnings such as a failed visibility search leave the query valid.
   */
  public boolean isValid() {
    if (!myValidated)
      validate();
    return !myMset.hasAnyErrors();
  }

  /**
   * Validation is forced first because the sanitizer reads myIssueResolutions and
   * myNotFoundIssues, which stay empty until validateReferencedIssues has run.
   */
  @NotNull
  public String sanitizeQueryString() {
    String sjql = myQuery.toString();
    if (!myValidated) {
      validate();
    }
    StringBuilder sanitized = new StringBuilder();
    SjqlSanitizer sanitizer = new SjqlSanitizer(sjql, myIssueResolutions, myNotFoundIssues, myQuery.getServices(), mySearcher);
    for (String part : Util.iterableOnce(sanitizer))
      sanitized.append(part);
    return sanitized.toString();
  }

  /**
   * Nothing is validated when the relation holds no JQL at all.
   */
  private void validateInnerJql() {
    Query combinedJql = getCombinedJql(myRelation);
    if (combinedJql != null) {
      myMset.addMessageSet(myHelper.validateQuery(mySearcher, combinedJql));
    }
  }

  /**
   * Folds two queries with OR, skipping nulls: a null accumulator yields q unchanged, a null q
   * yields acc, and otherwise q's where clause is appended to acc as an OR branch.
   */
  private static final La2<Query, Query, Query> or = new La2<Query, Query, Query>() {
    @Override
    public Query la(Query acc, Query q) {
      return acc == null ? q : q == null ? acc : JqlQueryBuilder.newClauseBuilder(acc).or().addClause(q.getWhereClause()).buildQuery();
    }
  };

  /**
   * Only JQL leaves contribute a query; empty, issue-list and constraint nodes give null, and
   * composite nodes fold their children with or, so the result is null when the relation has no
   * JQL anywhere.
   */
  @Nullable
  private static Query getCombinedJql(UnaryRelation rel) {
    Query none = null;
    if (rel == null) return none;
    return UnaryRelationMatcher.when(rel).empty(none).issueList(none).jql(new UnaryRelationMatcher.CaseJql<Query>() {
      @Override
      public Query then(Query query) {
        return query;
      }
    }).constraint(none).composition(none, or).complement(none, or).union(none, or).intersection(none, or);
  }

  /**
   * A null project set means the configuration covers every project and skips the project check.
   */
  private void validateReferencedIssues() {
    IssueManager issueManager = myHelper.getIssueManager();
    Iterator<String> idsAndKeys = getReferencedIssues(myRelation);
    LongObjListMap<Set<String>> idToPresentations = new LongObjListMap<Set<String>>();
    Set<Project> projects = myHelper.getConfiguration().isEnabledForAllProjects() ? null : new HashSet<Project>();
    resolveAllIssues(issueManager, idsAndKeys, idToPresentations, projects);
    // If the visibility search failed, only its warning is reported and no not-found or project
    // errors are added.
    if (!filterVisible(idToPresentations))
      return;
    // One missing reference uses the singular message; for example three use the plural message
    // with the references joined by ", ".
    if (myNotFoundIssues.size() == 1) {
      addError("s.jql.error.issue-not-found", CollectionUtil.first(myNotFoundIssues));
    } else if (myNotFoundIssues.size() > 1) {
      addError("s.jql.error.issues-not-found", Joiner.on(", ").join(myNotFoundIssues));
    }
    if (projects != null) {
      // What remains are the projects of referenced issues where the plugin is not enabled.
      projects.removeAll(myHelper.getConfiguration().getCurrentlyEnabledProjects());
      if (projects.size() == 1) {
        addError("s.jql.error.issue-bad-project", CollectionUtil.first(projects).getKey());
      } else if (projects.size() > 1) {
        addError("s.jql.error.issue-bad-projects", Joiner.on(", ").join(JiraFunc.PROJECT_KEY.arrayList(projects)));
      }
    }
  }

  /**
   * Concatenates the reference iterators of composite children lazily.
   */
  private static final La2<Iterator<String>, Iterator<String>, Iterator<String>> cat =
    new La2<Iterator<String>, Iterator<String>, Iterator<String>>() {
      @Override
      public Iterator<String> la(Iterator<String> acc, Iterator<String> it) {
        return Iterators.concat(acc, it);
      }
    };

  /**
   * Issue-list nodes yield their ids as decimal strings followed by their keys; every other leaf
   * yields nothing.
   */
  private static Iterator<String> getReferencedIssues(UnaryRelation relation) {
    Iterator<String> empty = Iterators.emptyIterator();
    return UnaryRelationMatcher.when(relation).empty(empty)
      .issueList(new UnaryRelationMatcher.CaseIssueList<Iterator<String>>() {
        @Override
        public Iterator<String> then(@NotNull LongList issueIds, @NotNull List<String> issueKeys) {
          List<String> issues = Lists.newArrayList();
          for (LongIterator issueId : issueIds)
            issues.add(String.valueOf(issueId.value()));
          issues.addAll(issueKeys);
          return issues.iterator();
        }
      }).jql(empty).constraint(empty).composition(empty, cat).complement(empty, cat).union(empty, cat)
      .intersection(empty, cat);
  }

  private void resolveAllIssues(IssueManager issueManager, Iterator<String> idsAndKeys,
    WritableLongObjMap<Set<String>> idToPresentation, @Nullable Set<Project> projects)
  {
    // A reference for which lv gives a negative value is treated as a key, and each of its lexer
    // variants is tried until one finds an issue, whose id then replaces -1.
    for (String issue : Util.iterableOnce(idsAndKeys)) {
      long id = StructureUtil.lv(issue, -1);
      Issue issueObj;
      if (id < 0) {
        issueObj = null;
        search:
        for (String key : SjqlLexer.issueKeyVariants(issue)) {
          issueObj = issueManager.getIssueObject(key);
          if (issueObj != null) {
            id = issueObj.getId();
            break search;
          }
        }
      } else {
        issueObj = issueManager.getIssueObject(id);
      }
      // A non-positive id, including a key whose variants all failed, marks the reference as not
      // found; a numeric id is recorded without checking the issue exists, and filterVisible
      // catches that later.
      if (id > 0) {
        put(idToPresentation, id, issue);
        myIssueResolutions.put(issue, id);
      } else
        myNotFoundIssues.add(issue);

      // Projects come only from issues that were actually loaded.
      if (projects != null && issueObj != null) {
        Project project = issueObj.getProjectObject();
        if (project != null)
          projects.add(project);
      }
    }
  }

  /**
   * Groups every written form of the same issue, such as an id and a key resolving to the same id,
   * so all of them are reported when that issue is hidden.
   */
  private static void put(WritableLongObjMap<Set<String>> presentationsMap, long id, String presentation) {
    Set<String> presentations = presentationsMap.get(id);
    if (presentations == null) {
      presentations = DelegatingSingleElementSet.create(presentation);
      presentationsMap.put(id, presentations);
    }
    presentations.add(presentation);
  }

  /**
   * Adds the written forms of missing or unviewable issues to myNotFoundIssues; returns false only
   * when the search throws, after adding a warning.
   */
  private boolean filterVisible(final LongObjMap<Set<String>> idToPresentation) {
    if (idToPresentation.size() < myUseMatchIssuesThreshold) {
      for (LongObjIterator<Set<String>> issue : idToPresentation) {
        Issue issueObj = myHelper.getIssueManager().getIssueObject(issue.left());
        // 10 is the legacy "browse" permission id
        if (issueObj == null || !myHelper.hasPermission(10, issueObj, mySearcher)) {
          myNotFoundIssues.addAll(issue.right());
        }
      }
    } else {
      // Every id handed to the collector has all its written forms marked as not found.
      try {
        myHelper.matchIssuesSorted(idToPresentation.keySet().toArray(), mySearcher, null, false,
          false, new AbstractLongCollector() {
          @Override
          public void add(long inaccesibleId) {
            myNotFoundIssues.addAll(idToPresentation.get(inaccesibleId));
          }
        });
      } catch (SearchException e) {
        log.warn("Cannot validate Structure query {" + myQuery + "}", e);
        addWarning("s.jql.warn.search-exception", e.getLocalizedMessage());
        return false;
      }
    }
    return true;
  }

  /**
   * Only constraint nodes do any work; each one found is validated, every other case returns the
   * constant null, and the returned value is discarded because the checks act through myMset.
   */
  private void validateConstraints() {
    Void nothing = null;
    La2<Void, Void, Void> propagate = La2.<Void, Void>const2(nothing).f();
    final StructureQueryConstraintRegistry constraintRegistry = myQuery.getServices().constraintRegistry;
    UnaryRelationMatcher.when(myRelation).jumpToConstraint(La.constant(nothing))
      .constraint(new UnaryRelationMatcher.CaseConstraint<Void>() {
        @Override
        public Void then(String name, List<String> arguments) {
          validateConstraint(name, arguments, constraintRegistry);
          return null;
        }
      }).otherwise(Suppliers.ofInstance(nothing), propagate);
  }

  /**
   * The first candidate from the registry trie for the name is used; an unknown name gets a
   * not-found error, and a known one has each of its own errors and warnings reported prefixed
   * with the constraint name.
   */
  private void validateConstraint(String name, List<String> arguments,
    StructureQueryConstraintRegistry constraintRegistry)
  {
    SjqlConstraintToken constraintToken = Util.first(constraintRegistry.getTrie().match(name).candidateValues());
    if (constraintToken == null) {
      String notFound = myI18n.getText("s.jql.constraints.validation.error.notFound");
      addError("s.jql.constraints.validation.error", name, notFound);
    } else {
      MessageSet mset = constraintToken.getConstraint().validate(arguments);
      for (String errMsg : mset.getErrorMessages())
        addError("s.jql.constraints.validation.error", name, errMsg);
      for (String warnMsg : mset.getWarningMessages())
        addWarning("s.jql.constraints.validation.error", name, warnMsg);
    }
  }

  /**
   * Each saved filter referenced by the JQL, including JQL inside structure() arguments, starts a
   * walk with only its own id visited, and the method returns at the first cycle reported.
   */
  private void detectCircularFilterReference() {
    Clause jql = getCombinedJqlClause(myRelation);
    if (jql != null) {
      List<SearchRequest> nestedSavedFilters = getNestedSavedFilters(jql);
      for (SearchRequest nestedSavedFilter : nestedSavedFilters) {
        Long fid = nestedSavedFilter.getId();
        if (fid != null && detectCircularFilterReference(nestedSavedFilter, fid, Util.linkedHashSet(fid)))
          return;
      }
      // For example, while editing filter 10 whose query references filter 20, a walk from 20 with
      // 10 as the target reports a cycle if 20 references 10.
      if (!myForExecution) {
        SearchRequest currentSavedFilter = myHelper.getSessionSearchObjectManagerFactory().createSearchRequestManager()
          .getCurrentObject();
        Long fid = currentSavedFilter == null ? null : currentSavedFilter.getId();
        if (fid != null) {
          for (SearchRequest nestedSavedFilter : nestedSavedFilters) {
            if (detectCircularFilterReference(nestedSavedFilter, fid, Util.linkedHashSet(fid, nestedSavedFilter.getId())))
              return;
          }
        }
      }
    }
  }

  @Nullable
  private static Clause getCombinedJqlClause(UnaryRelation rel) {
    Query q = getCombinedJql(rel);
    return q == null ? null : q.getWhereClause();
  }

  /**
   * Collects terminal clauses on the saved-filter field, recursing through the S-JQL argument of
   * structure() functions, then resolves each clause's values into filters as the searcher.
   */
  private List<SearchRequest> getNestedSavedFilters(Clause jql) {
    final List<TerminalClause> filterClauses = Lists.newArrayList();
    final Set<String> savedFilterNames = SystemSearchConstants.forSavedFilter().getJqlClauseNames().getJqlFieldNames();
    jql.accept(new RecursiveClauseVisitor() {
      public Void visit(TerminalClause clause) {
        if (savedFilterNames.contains(clause.getName()))
          filterClauses.add(clause);
        else {
          Operand operand = clause.getOperand();
          if (operand instanceof FunctionOperand && "structure".equalsIgnoreCase(operand.getName())) {
            Clause jqlInSf = getJqlFromStructureOperand((FunctionOperand) operand);
            if (jqlInSf != null)
              jqlInSf.accept(this);
          }
        }
        return null;
      }
    });
    List<SearchRequest> nestedSavedFilters = Lists.newArrayList();
    ApplicationUser user = JiraUsers.from(mySearcher);
    QueryCreationContextImpl queryContext = new QueryCreationContextImpl(user, false);
    JqlOperandResolver jqlOperandResolver = myHelper.getJqlOperandResolver();
    SavedFilterResolver savedFilterResolver = new SavedFilterResolver(myHelper.getSearchRequestManager());
    for (TerminalClause filterClause : filterClauses) {
      List<QueryLiteral> filterValues = jqlOperandResolver
        .getValues(queryContext, filterClause.getOperand(), filterClause);
      List<SearchRequest> searchRequests = savedFilterResolver.getSearchRequest(UserCompat.from(mySearcher), filterValues);
      nestedSavedFilters.addAll(searchRequests);
    }
    return nestedSavedFilters;
  }

  /**
   * With one argument it is the query, with two the second one is; any other count, an empty
   * string or a parse failure gives no clause.
   */
  private Clause getJqlFromStructureOperand(FunctionOperand operand) {
    List<String> args = operand.getArgs();
    UnaryRelation rel = null;
    String sjql = args.size() == 1 ? args.get(0) : args.size() == 2 ? args.get(1) : null;
    try {
      if (sjql != null && !sjql.isEmpty())
        rel = new SjqlParser(sjql, myQuery.getServices()).query().getRelation();
    } catch (StructureException e) {
      // an unparseable query contributes no nested JQL
    }
    return getCombinedJqlClause(rel);
  }

  /**
   * Depth-first walk with backtracking: for start 10 with visited {10}, a reference 10 to 20 adds
   * 20 and recurses, and a reference from 20 back to 10 reports the cycle and returns true up the
   * chain.
   */
  private boolean detectCircularFilterReference(SearchRequest sf, long filterId, Set<Long> visited) {
    Query query = sf == null ? null : sf.getQuery();
    Clause clause = query == null ? null : query.getWhereClause();
    if (clause == null)
      return false;
    for (SearchRequest nested : getNestedSavedFilters(clause)) {
      long nestedFilterId = StructureUtil.nnl(nested.getId());
      // Cycle detection for a nested filter: a filter closes a cycle if it is the start filter or
      // one already seen on this walk. The walk stops at the first cycle found. The visited set
      // holds only the current chain, so a filter reached twice through different branches is
      // not reported unless it forms a true loop.
      if (filterId != nestedFilterId && !visited.contains(nestedFilterId)) {
        visited.add(nestedFilterId);
        if (detectCircularFilterReference(nested, filterId, visited))
          return true;
        // Removing the id after the recursive call keeps visited equal to the current path only.
        visited.remove(nestedFilterId);
      } else {
        reportCyclicReference(nested, visited);
        return true;
      }
    }
    return false;
  }

  /**
   * The error names the filter that closes the loop; the log also lists the chain of ids visited.
   */
  private void reportCyclicReference(SearchRequest offendingFilter, Set<Long> visited) {
    String name = offendingFilter.getName();
    String id = String.valueOf(offendingFilter.getId());
    addError("s.jql.error.cycle", name, id);
    log.warn("Cyclic reference detected: filter \'" + name + "\' (" + id + ") references itself through " +
      "a chain of filters " + visited);
  }

  public User getSearcher() {
    return mySearcher;
  }

  /**
   * Messages are localized for the searcher and added to the shared MessageSet.
   */
  private void addError(String key, Object... params) {
    myMset.addErrorMessage(myI18n.getText(key, params));
  }

  private void addWarning(String key, Object... params) {
    myMset.addWarningMessage(myI18n.getText(key, params));
  }

}
