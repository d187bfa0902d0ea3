/*
 * Runs an issue search and splits the hits into issues inside a target structure forest and issues
 * outside it. A SearchProcess gathers JQL clauses (raw JQL, issue keys, summary text, saved
 * filters, and a project scope) plus an optional SJQL query, and a small state enum tracks which
 * kind of search will run. search() is called once: in SJQL mode it runs the structure query
 * against the target forest with the JQL ANDed in. In JQL mode it sorts the target ids, splits
 * every hit into targets and non-targets, then may page through sorted results to fill a capped
 * non-target list. Problems are collected as ErrorReports rather than thrown.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.WritableLongList;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.query.StructureQuery;
import com.almworks.jira.structure.api.query.StructureQueryBuilder;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.history.ForestVersion;
import com.almworks.jira.structure.history.HistoryUtil;
import com.almworks.jira.structure.rest.data.ErrorReport;
import com.almworks.jira.structure.util.IssueIdHitCollector;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.Util;
import com.atlassian.fugue.Either;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.constants.SavedFilterSearchConstants;
import com.atlassian.jira.issue.search.searchers.util.RecursiveClauseVisitor;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.sharing.search.SharedEntitySearchContext;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchParametersBuilder;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.JiraKeyUtils;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.order.OrderBy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultStructureSearchService implements StructureSearchService {
  private static final Logger logger = LoggerFactory.getLogger(DefaultStructureSearchService.class);

  /**
   * JQL clause names that refer to saved filters; getFirstUsedSearchRequest lower-cases each
   * clause name before looking it up in this set.
   */
  private static final ClauseNames SEARCH_REQUEST_CLAUSE_NAMES;
  static {
    SEARCH_REQUEST_CLAUSE_NAMES = SavedFilterSearchConstants.getInstance().getJqlClauseNames();
  }

  private final SearchRequestService mySearchRequestService;
  private final JqlQueryParser myParser;
  private final StructureQueryParser mySjqlParser;
  private final SearchProvider mySearchProvider;
  private final StructurePluginHelper myHelper;
  private final StructureManager myStructureManager;
  private final StructureConfiguration myStructureConfiguration;
  /**
   * Holds the target structure id on the current thread only while search() runs; it is removed in
   * a finally block so a failing search does not leave it set for later work on that thread.
   */
  public static final ThreadLocal<Long> SEARCHING_IN_STRUCTURE = new ThreadLocal<Long>();

  public DefaultStructureSearchService(SearchRequestService searchRequestService, JqlQueryParser parser, StructureQueryParser sjqlParser, SearchProvider searchProvider,
    StructurePluginHelper helper, StructureManager structureManager, StructureConfiguration structureConfiguration)
  {
    mySearchRequestService = searchRequestService;
    myParser = parser;
    mySjqlParser = sjqlParser;
    mySearchProvider = searchProvider;
    myHelper = helper;
    myStructureManager = structureManager;
    myStructureConfiguration = structureConfiguration;
  }

  /**
   * Each call returns a fresh task; a task can run search() only once.
   */
  public SearchTask createTask() {
    return new SearchProcess();
  }

  /**
   * Decides which search search() runs. Transitions: NONE goes to JQL on addJql and to SJQL on
   * addSjql; JQL goes to SJQL on addSjql; SJQL ignores further adds, and disableSjql turns it into
   * SJQL_DISABLED, which absorbs every later call. For example addJql, addSjql, disableSjql gives
   * JQL, SJQL, SJQL_DISABLED, and search() then does nothing.
   */
  private enum SearchType {
    NONE,
    JQL {
      public SearchType disableSjql() {
        return JQL;
      }
    },
    SJQL {
      public SearchType addJql() {
        return SJQL;
      }

      public SearchType addSjql() {
        return SJQL;
      }

      public SearchType disableSjql() {
        return SJQL_DISABLED;
      }
    },
    SJQL_DISABLED {
      public SearchType addJql() {
        return SJQL_DISABLED;
      }

      public SearchType addSjql() {
        return SJQL_DISABLED;
      }

      public SearchType disableSjql() {
        return SJQL_DISABLED;
      }
    };

    public SearchType addJql() {
      return JQL;
    }

    public SearchType addSjql() {
      return SJQL;
    }

    public SearchType disableSjql() {
      return NONE;
    }
  }

  private final class SearchProcess implements SearchTask {
    /**
     * Inputs that choose the target issues; explicit issues win over the structure, and a version
     * selects a historical forest.
     */
    private Long myTargetStructure;
    private Integer myTargetVersion;
    private LongList myTargetIssues;
    private int myMaxUntargeted;

    /**
     * Every parse, access and search problem ends up here with position 0; nothing is thrown to
     * callers.
     */
    private final List<ErrorReport> myErrors = new ArrayList<ErrorReport>();
    private LongArray myTargets = new LongArray();
    /**
     * Stays null until a scan decides to collect non-targets; null after unsortedScan means
     * sortedScan must fetch them in sort order.
     */
    private LongArray myNonTargets;
    private LongList myTargetIdsSorted;
    /**
     * Counts every non-target hit, even those past the myMaxUntargeted cap.
     */
    private int myTotalNonTargets;

    private boolean mySearchDone;

    private JqlQueryBuilder myJql;
    private Query myQuery;
    private Forest myTargetForest;
    private StructureQuery mySjql;
    private SearchType myType = SearchType.NONE;
    private boolean myTargetsSorted;
    private SearchRequest myFirstUsedSearchRequest;
    /**
     * Set after the query has been scanned once, so a lookup that found nothing is not repeated.
     */
    private boolean myCheckedForSearchRequest;

    private SearchProcess() {
      // When structure is limited to some projects, every search starts with a project clause,
      // which also moves the type to JQL before any user query is added.
      if(!myStructureConfiguration.isEnabledForAllProjects()){
        addQuery(getScopeQuery());
      }
    }

    private Query getScopeQuery() {
      Long[] pids = JiraFunc.PROJECT_ID.array(myHelper.getStructureProjectsForCurrentUser());

      // No accessible projects: use a project id that matches nothing instead of searching all issues
      if (pids.length == 0) {
        pids = new Long[]{Long.MAX_VALUE};
      }

      return JqlQueryBuilder.newBuilder().where().project(pids).buildQuery();
    }

    public void setTargetStructure(Long structure) {
      myTargetStructure = structure;
    }

    @Override
    public void setTargetVersion(Integer version) {
      myTargetVersion = version;
    }

    public void setTargetIssues(LongList issues) {
      myTargetIssues = issues;
    }

    @Override
    public void setTargetForest(Forest f) {
      myTargetForest = f;
      // The forest also serves SJQL mode directly through getTargetForest.
      setTargetIssues(f.getIssues());
    }

    public void setMaximumUntargetedRetrieved(int maxUntargeted) {
      myMaxUntargeted = maxUntargeted;
    }

    /**
     * Uses explicit target issues if set, else the structure's current forest, or the issues shown
     * in the requested version. If the structure cannot be read, the exception is logged and an
     * empty list comes back, so every hit then counts as a non-target.
     */
    private LongList getTargetIdsSorted() {
      LongArray issues = null;
      if (myTargetIssues != null) {
        issues = new LongArray(myTargetIssues);
      } else if (myTargetStructure != null) {
        try {
          if (myTargetVersion == null) {
            issues = new LongArray(myStructureManager.getForest(myTargetStructure, myHelper.getUser(),
              false).getIssues());
          } else {
            if (myStructureManager instanceof BackendBasedStructureManager) {
              ForestVersion version = ((BackendBasedStructureManager) myStructureManager).getForestVersion(myTargetStructure, myTargetVersion, myHelper.getUser(), false);
              issues = HistoryUtil.getAllPresentedIssues(version);
            } else {
              logger.warn("Cannot search in a version, unexpected StructureManager: " + myStructureManager);
              issues = new LongArray(myStructureManager.getForest(myTargetStructure, myHelper.getUser(),
                false).getIssues());
            }
          }
        } catch (StructureException e) {
          logger.info("structure exception when searching: " + e);
          if (logger.isDebugEnabled())
            logger.debug("structure exception when searching", e);
        }
      }
      if (issues == null)
        return LongList.EMPTY;
      // Ascending order is needed because both scan collectors look up hit ids with binarySearch.
      issues.sort(new WritableLongList[0]);
      return issues;
    }

    /**
     * Parses, then validates for the current user; a parse failure becomes a single message, and
     * the left side of the result carries the errors.
     */
    private Either<Set<String>, Query> parseAndValidateJql(String jql) {
      try {
        Query q = myParser.parseQuery(jql);
        final MessageSet errors = myHelper.validateQuery(myHelper.getUser(), q);
        if(!errors.hasAnyErrors()) {
          return Either.right(q);
        } else {
          return Either.left(errors.getErrorMessages());
        }
      } catch (JqlParseException e) {
        return Either.left(Collections.singleton(e.getMessage()));
      }
    }

    private Either<Set<String>, StructureQuery> parseAndValidateSjql(String sjql) {
      try {
        StructureQuery q = mySjqlParser.parse(sjql);
        MessageSet errors = q.validate(myHelper.getUser());
        if(!errors.hasAnyErrors()) {
          return Either.right(q);
        } else {
          return Either.left(errors.getErrorMessages());
        }
      } catch (StructureException e) {
        return Either.left(Collections.singleton(e.getLocalizedMessage(myHelper.getUser())));
      }
    }

    /**
     * On failure only errors are recorded and the type is left as it was, so an invalid JQL on its
     * own leaves the task in NONE and search() does nothing.
     */
    public void addJql(String jql) {
      final Either<Set<String>, Query> res = parseAndValidateJql(jql);
      if(res.isRight()) {
        addQuery(res.right().get());
      } else {
        for (String error : res.left().get()) {
          myErrors.add(new ErrorReport(StructureError.INVALID_JQL.getCode(), 0, error));
        }
      }
    }

    /**
     * Unlike addJql, the type moves to SJQL even when parsing fails; mySjql then stays null and
     * search() skips the SJQL scan.
     */
    public void addSjql(String jqlOrSjql) {
      final Either<Set<String>, StructureQuery> res = parseAndValidateSjql(jqlOrSjql);
      if(res.isRight()) {
        mySjql = res.right().get();
      } else {
        for (String error : res.left().get()) {
          myErrors.add(new ErrorReport(StructureError.INVALID_SJQL.getCode(), 0, error));
        }
      }
      myType = myType.addSjql();
    }

    public void disableSjqlSearch() {
      myType = myType.disableSjql();
    }

    /**
     * A null or empty type is treated as text; an unknown type logs a warning and also falls back
     * to text. "all" adds a query without a where clause, which adds no clause but still moves the
     * type to JQL.
     */
    public void addUserSearch(String searchType, String query) {
      searchType = Util.nn(searchType);
      if ("none".equalsIgnoreCase(searchType)) {
        // nothing
      }
      else if ("all".equalsIgnoreCase(searchType)) {
        addQuery(JqlQueryBuilder.newBuilder().buildQuery());
      }
      else if ("jql".equalsIgnoreCase(searchType)) {
        addJql(query);
      }
      else if ("sjql".equalsIgnoreCase(searchType)) {
        addSjql(query);
      }
      else if ("keys".equalsIgnoreCase(searchType)) {
        addKeys(query);
      }
      else if ("text".equalsIgnoreCase(searchType) || searchType.length() == 0) {
        addTextOrKeys(query);
      }
      else if ("filter".equalsIgnoreCase(searchType)) {
        addSavedFilter(query);
      }
      else {
        logger.warn("unrecognized search type '" + searchType + "'");
        addText(query);
      }
    }

    /**
     * A bad id or any access error records errors and calls setNone, which cancels the whole
     * search, including clauses added earlier.
     */
    private void addSavedFilter(String query) {
      long filterId;
      try {
        filterId = Long.parseLong(query.trim());
      } catch (NumberFormatException e) {
        addError(StructureError.INVALID_FILTER_ID, "bad filter id [" + query + "]");
        setNone();
        return;
      }
      JiraServiceContextImpl context = new JiraServiceContextImpl(myHelper.getApplicationUser());
      final SearchRequest filter = mySearchRequestService.getFilter(context, filterId);
      final ErrorCollection ec = context.getErrorCollection();
      if (ec.hasAnyErrors()) {
        for (String s : ec.getErrorMessages())
          addError(StructureError.INACCESSIBLE_FILTER, s);
        setNone();
        return;
      }
      // Remembers the first filter used by this task; getFirstUsedSearchRequest returns it ahead
      // of scanning the query.
      if (myFirstUsedSearchRequest == null) {
        myFirstUsedSearchRequest = filter;
      }
      if (filter != null) {
        Query q = filter.getQuery();
        if (q != null) {
          addQuery(q);
        }
      }
    }

    /**
     * Text that parses as issue keys becomes an issue clause; anything else becomes a summary
     * search.
     */
    private void addTextOrKeys(String query) {
      String[] keys = getKeysFromText(query);
      if (keys != null && keys.length > 0)
        addKeysArray(keys);
      else
        addText(query);
    }

    /**
     * @return array of keys, or null if text is not a list of keys
     */
    private String[] getKeysFromText(String query) {
      // Text that starts with a quote is kept for a phrase search. The first token must be a key,
      // as typed or upper-cased, or the whole text is treated as plain text; later tokens that are
      // not keys are dropped.
      query = query.trim();
      if (query.length() == 0)
        return null;
      char c = query.charAt(0);
      if (c == '"' || c == '\'')
        return null;
      String[] parts = query.split("[\\s,;]+");
      List<String> keys = new ArrayList<String>(parts.length);
      for (int i = 0, partsLength = parts.length; i < partsLength; i++) {
        String part = parts[i];
        if (JiraKeyUtils.validIssueKey(part))
          keys.add(part);
        else {
          part = part.toUpperCase(Locale.US);
          if (JiraKeyUtils.validIssueKey(part))
            keys.add(part);
          else if (i == 0)
            return null;
        }
      }
      return keys.isEmpty() ? null : keys.toArray(new String[keys.size()]);
    }

    /**
     * Empty input, or a bare pair of quotes, adds nothing and leaves the type unchanged.
     */
    private void addText(String query) {
      query = query.trim();
      JqlClauseBuilder where = JqlQueryBuilder.newBuilder().where();
      int len = query.length();
      if (len == 0)
        return;
      // A double-quoted string becomes a single summary clause on the inner phrase.
      if (len >= 2 && query.charAt(0) == '"' && query.charAt(len - 1) == '"') {
        query = query.substring(1, len - 1);
        if (query.length() == 0)
          return;
        where = where.summary(query);
      } else {
        // Each word is ANDed; a word without a trailing asterisk matches either itself or itself
        // as a prefix. For example "fix login*" gives (summary ~ fix OR summary ~ fix*) AND
        // summary ~ login*.
        String[] parts = query.split("\\s+");
        for (String part : parts) {
          if (part.length() != 0) {
            if (!part.endsWith("*"))
              where = where.and().sub().summary(part).or().summary(part + "*").endsub();
            else
              where = where.and().summary(part);
          }
        }
      }
      Query q = where.endWhere().buildQuery();
      addQuery(q);
    }


    private void addKeys(String query) {
      // Tokens are not checked here, so any token goes into the issue clause as typed.
      addKeysArray(query.split("[\\s,;]+"));
    }

    private void addKeysArray(String[] parts) {
      addQuery(JqlQueryBuilder.newBuilder().where().issue(parts).buildQuery());
    }

    /**
     * Only the type is reset; clauses added so far stay in myJql, and a later addQuery turns the
     * type back to JQL with them included.
     */
    public void setNone() {
      myType = SearchType.NONE;
    }

    /**
     * Each where clause is ANDed onto the shared builder; a non-empty ORDER BY replaces any sorts
     * set by earlier queries. The type moves to JQL even when the query has no where clause.
     */
    public void addQuery(Query q) {
      if (myJql == null) {
        myJql = JqlQueryBuilder.newBuilder();
      }
      Clause clause = q.getWhereClause();
      if (clause != null) {
        myJql.where().and().addClause(clause);
      }
      OrderBy orderBy = q.getOrderByClause();
      if (orderBy != null && !orderBy.getSearchSorts().isEmpty()) {
        myJql.orderBy().setSorts(orderBy.getSearchSorts());
      }
      myType = myType.addJql();
    }

    /**
     * Null until a JQL search has built myQuery; a filter from addSavedFilter takes priority over
     * one named inside the query.
     */
    public SearchRequest getFirstUsedSearchRequest() {
      if (myQuery == null)
        return null;
      if (myFirstUsedSearchRequest == null && !myCheckedForSearchRequest) {
        myFirstUsedSearchRequest = getFirstUsedSearchRequest(myQuery);
        myCheckedForSearchRequest = true;
      }
      return myFirstUsedSearchRequest;
    }

    /**
     * Finds the first terminal clause with a saved-filter clause name and a single value. A
     * numeric value is fetched by id; a string value is found by exact name among filters the user
     * can use, taking the first result.
     */
    private SearchRequest getFirstUsedSearchRequest(@NotNull Query query) {
      Clause clause = query.getWhereClause();
      if (clause == null)
        return null;
      // Single-element array used as a mutable holder the anonymous visitor can write to; the null
      // check keeps only the first match.
      final SingleValueOperand[] op = {null};
      clause.accept(new RecursiveClauseVisitor() {
        @Override
        public Void visit(@NotNull TerminalClause clause) {
          if (op[0] == null) {
            String name = Util.nn(clause.getName()).toLowerCase(Locale.US);
            Operand operand = clause.getOperand();
            if (SEARCH_REQUEST_CLAUSE_NAMES.contains(name) && operand instanceof SingleValueOperand)
              op[0] = (SingleValueOperand) operand;
          }
          return null;
        }
      });
      if (op[0] == null)
        return null;
      JiraServiceContextImpl ctx = new JiraServiceContextImpl(myHelper.getApplicationUser());
      Long id = op[0].getLongValue();
      if (id != null)
        return mySearchRequestService.getFilter(ctx, id);
      String name = op[0].getStringValue();
      if (name != null) {
        SharedEntitySearchParametersBuilder builder = new SharedEntitySearchParametersBuilder()
          .setName(name).setTextSearchMode(SharedEntitySearchParameters.TextSearchMode.EXACT)
          .setEntitySearchContext(SharedEntitySearchContext.USE);
        SharedEntitySearchResult<SearchRequest> sr = mySearchRequestService.search(ctx, builder.toSearchParameters(), 0, 1);
        List<SearchRequest> filters = sr.getResults();
        if (filters != null && !filters.isEmpty())
          return filters.get(0);
      }
      return null;
    }

    public void addError(StructureError error, String message) {
      myErrors.add(new ErrorReport(error.getCode(), 0, message));
    }

    /**
     * Runs once; a second call fails the assertion when assertions are on and otherwise returns.
     * NONE and SJQL_DISABLED produce no results.
     */
    public void search() {
      if (mySearchDone) {
        assert false : this;
        return;
      }
      mySearchDone = true;
      if (myType == SearchType.NONE || myType == SearchType.SJQL_DISABLED)
        return;

      try {
        SEARCHING_IN_STRUCTURE.set(myTargetStructure);

        if (myType == SearchType.SJQL && mySjql != null) {
          // myJql may be null here when only SJQL was given, in which case no JQL is ANDed in.
          sjqlScan(myJql);
        } else if (myType == SearchType.JQL) {
          myQuery = myJql.buildQuery();
          // Order matters: target ids must be sorted before unsortedScan, and sortedScan relies on
          // the counts and list unsortedScan leaves behind.
          myTargetIdsSorted = getTargetIdsSorted();
          unsortedScan();
          sortedScan();
        }
      } finally {
        SEARCHING_IN_STRUCTURE.remove();
      }
    }

    /**
     * With no forest, myTargets stays empty. Non-targets are never gathered in this mode, so
     * getNonTargetIssuesFound returns an empty list.
     */
    private void sjqlScan(@Nullable JqlQueryBuilder additionalJql) {
      final Forest targetForest = getTargetForest();
      if (targetForest != null) {
        if (additionalJql != null) {
          mySjql = StructureQueryBuilder.begin().query(mySjql).and.jql(additionalJql.buildQuery()).end();
        }
        myTargets = mySjql.executeIds(targetForest, myHelper.getUser(), false);
      }
    }

    /**
     * A version with a non-backend manager yields null here, whereas getTargetIdsSorted falls back
     * to the current forest in that case.
     */
    @Nullable
    private Forest getTargetForest() {
      if (myTargetForest != null)
        return myTargetForest;
      try {
        if (myTargetVersion == null) {
          return myStructureManager.getForest(myTargetStructure, myHelper.getUser(), false);
        }
        if (!(myStructureManager instanceof BackendBasedStructureManager))
          return null;
        ForestVersion version = ((BackendBasedStructureManager) myStructureManager).getForestVersion(myTargetStructure,
          myTargetVersion, myHelper.getUser(), false);
        if (version == null)
          return null;
        return version.fullForest;
      } catch (StructureException e) {
        logger.warn("Cannot search: cannot retrieve forest for structure " + myTargetStructure, e);
      }
      return null;
    }

    private void unsortedScan() {
      assert myQuery != null;

      // Without an ORDER BY, non-targets are collected in this same pass and sortedScan is
      // skipped; with sorting, the list stays null so sortedScan fetches them in sort order.
      if (myMaxUntargeted > 0) {
        OrderBy orderBy = myQuery.getOrderByClause();
        if (orderBy == null || orderBy.getSearchSorts().isEmpty())
          myNonTargets = new LongArray();
      }

      try {
        IssueIdHitCollector collector = new IssueIdHitCollector() {
          protected void collectIssue(long id) {
            if (myTargetIdsSorted.binarySearch(id) >= 0) {
              myTargets.add(id);
            } else {
              myTotalNonTargets++;
              if (myNonTargets != null && myNonTargets.size() < myMaxUntargeted) {
                myNonTargets.add(id);
              }
            }
          }
        };

        mySearchProvider.search(myQuery, myHelper.getApplicationUser(), collector);

      } catch (SearchException e) {
        myErrors.add(new ErrorReport(StructureError.SEARCH_ERROR.getCode(), 0, e.getMessage()));
      }
    }

    /**
     * Returns early when the cap is zero or unsortedScan already filled the list; with no
     * non-target hits at all, it leaves the list empty.
     */
    public void sortedScan() {
      assert myQuery != null;
      if (myMaxUntargeted == 0)
        return;
      if (myNonTargets != null)
        return;
      myNonTargets = new LongArray();
      if (myTotalNonTargets == 0) {
        return;
      }
      try {
        IssueIdHitCollector collector = new IssueIdHitCollector() {
          protected void collectIssue(long id) {
            if (myNonTargets.size() >= myMaxUntargeted)
              return;
            if (myTargetIdsSorted.binarySearch(id) < 0) {
              myNonTargets.add(id);
            }
          }
        };

        // First page size scales the cap by the ratio of all hits to non-target hits. For example
        // 900 targets, 100 non-targets and a cap of 50 give 1000 / 100 * 50 = 500, raised to 1000
        // by the floor below.
        int initialCount = (int) Math.ceil(((double) (myTotalNonTargets + myTargets.size()) / myTotalNonTargets * myMaxUntargeted));
        while (myNonTargets.size() < myMaxUntargeted) {
          int start = collector.getTotalCount();
          int loaded = myNonTargets.size();
          // Later pages scale the rows read so far by the ratio of still-missing to found
          // non-targets. For example start 1000, 20 found and a cap of 50 give 30 / 20 * 1000 =
          // 1500.
          int n = loaded == 0 ? initialCount : (int) Math.ceil(((double) (myMaxUntargeted - loaded) / loaded * start));
          n = Math.max(1000, n);
          mySearchProvider.searchAndSort(myQuery, myHelper.getApplicationUser(), collector, new PagerFilter(start, n));
          // A page that returns fewer rows than requested means the results are exhausted, which
          // ends the loop even when the cap is not reached.
          if (collector.getTotalCount() < start + n)
            break;
        }
      } catch (SearchException e) {
        myErrors.add(new ErrorReport(StructureError.SEARCH_ERROR.getCode(), 0, e.getMessage()));
      }
    }

    /**
     * Returns the live array in hit order; getTargetIssuesFoundSorted later sorts and dedupes this
     * same array in place.
     */
    public LongList getTargetIssuesFound() {
      assert mySearchDone;
      return myTargets;
    }

    @Override
    public LongList getTargetIssuesFoundSorted() {
      assert mySearchDone;
      if (!myTargetsSorted) {
        myTargets.sortUnique();
        myTargetsSorted = true;
      }
      return myTargets;
    }

    /**
     * Can exceed the size of getNonTargetIssuesFound, because the count ignores the cap; stays 0
     * in SJQL mode.
     */
    public int getTotalNonTargetIssues() {
      return myTotalNonTargets;
    }

    public List<ErrorReport> getErrors() {
      return myErrors;
    }

    public LongList getNonTargetIssuesFound() {
      // Null means non-targets were never collected: SJQL mode, a zero cap, or no search run.
      return myNonTargets == null ? LongList.EMPTY : myNonTargets;
    }
  }
}
