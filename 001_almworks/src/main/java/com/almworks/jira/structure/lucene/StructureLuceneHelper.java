/*
 * Runs issue searches against the issue index and returns or streams the ids of matching issues.
 * JQL strings are parsed into queries, and every search runs inside the reindex locker's
 * protection. Searches obey the current user's permissions unless security is overridden in
 * StructureAuth. To check a known set of issues against a query, the ids are split into chunks,
 * and each chunk is searched as "id IN (chunk) AND <query's where clause>". Hits go through
 * IssueIdHitCollector subclasses that either add the ids to a LongCollector or pass one indexed
 * field's values to a consumer.
 */
package com.almworks.jira.structure.lucene;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongMinusIterator;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchProviderFactory;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operator.Operator;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureLuceneHelper {
  private static final Logger logger = LoggerFactory.getLogger(StructurePluginHelper.class);

  private final JqlQueryParser myJqlQueryParser;
  private final SearchProvider mySearchProvider;
  private final ReindexLocker myReindexLocker;
  /**
   * Upper bound on ids in one "id IN (...)" clause. It can be set with the system property and
   * otherwise falls back to Lucene's current maximum clause count, read once when the helper is
   * built.
   */
  private final int myChunkSize = Integer.getInteger("structure.matchIssuesSorted.chunkSize", BooleanQuery.getMaxClauseCount());

  public StructureLuceneHelper(JqlQueryParser jqlQueryParser, SearchProvider searchProvider,
    ReindexLocker reindexLocker)
  {
    myJqlQueryParser = jqlQueryParser;
    mySearchProvider = searchProvider;
    myReindexLocker = reindexLocker;
  }

  @NotNull
  public LongArray searchQuery(@Nullable String query, ApplicationUser user) throws SearchException, JqlParseException {
    // A null, empty or whitespace-only string is never parsed and gives an empty result. A
    // malformed string surfaces as JqlParseException from the parser.
    if (StringUtils.isBlank(query)) return new LongArray();
    return searchQuery(myJqlQueryParser.parseQuery(query), user);
  }

  @NotNull
  public LongArray searchQuery(@Nullable Query query, ApplicationUser user) throws SearchException {
    if (query == null) return new LongArray();
    // The search and the filling of the array both happen inside the protected callable, so a
    // fresh array is made on each call of it.
    return myReindexLocker.withReindexProtection(() -> {
      LongArray issues = new LongArray();
      mySearchProvider.search(query, user, collector(issues));
      return issues;
    });
  }

  @NotNull
  public LongArray searchQuery(@Nullable String query) throws SearchException, JqlParseException {
    if (StringUtils.isBlank(query)) return new LongArray();
    return searchQuery(myJqlQueryParser.parseQuery(query));
  }

  @NotNull
  public LongArray searchQuery(@Nullable Query query) throws SearchException {
    if (query == null) return new LongArray();
    return myReindexLocker.withReindexProtection(() -> {
      LongArray issues = new LongArray();
      IssueIdHitCollector collector = collector(issues);
      // Unlike the overload taking a user, this one reads the user and the security override from
      // the current StructureAuth context.
      searchLocked(query, StructureAuth.getUser(), StructureAuth.isSecurityOverridden(), collector);
      return issues;
    });
  }

  @NotNull
  public LongArray searchAndSortQuery(@Nullable String query) throws SearchException, JqlParseException {
    if (StringUtils.isBlank(query)) return new LongArray();
    return searchAndSortQuery(myJqlQueryParser.parseQuery(query));
  }

  @NotNull
  public LongArray searchAndSortQuery(@Nullable Query query) throws SearchException {
    return searchAndSortQuery(query, 0);
  }

  /**
   * Searches a query and returns the issues in the query's sort order.
   * A limit of zero or less means no limit.
   */
  @NotNull
  public LongArray searchAndSortQuery(@Nullable Query query, int limit) throws SearchException {
    if (query == null) return new LongArray();
    return myReindexLocker.withReindexProtection(() -> {
      LongArray issues = new LongArray();
      // For example, a limit of 50 gives a page of the first 50 sorted hits, and a limit of 0
      // gives the unlimited filter.
      searchAndSortLocked(query, collector(issues), filter(limit));
      return issues;
    });
  }

  public void matchIssues(@Nullable LongList issues, @Nullable Query query, boolean collectMatching,
    @NotNull LongCollector collector) throws SearchException
  {
    // Null or empty input collects nothing, in both matching and non-matching mode.
    if(issues == null || issues.isEmpty()) return;
    // matchIssuesSorted needs ascending input without duplicates, so unsorted input is copied
    // before sorting, and the caller's list is left untouched.
    if(!issues.isSortedUnique()) {
      LongArray array = new LongArray(issues);
      array.sortUnique();
      issues = array;
    }
    matchIssuesSorted(issues, query, collectMatching, StructureAuth.getUser(), StructureAuth.isSecurityOverridden(), collector);
  }

  /**
   * @param issuesSorted issues to analyze
   * @param query query to match
   * @param collectMatching if true, write to target collector only matching issues
   *   (ones that match the query), otherwise write only non-matching ones
   * @param collector target collector
   */
  public void matchIssuesSorted(@Nullable LongList issuesSorted, @Nullable Query query, final boolean collectMatching,
    @Nullable ApplicationUser user, boolean overrideSecurity, LongCollector collector) throws SearchException
  {
    if(issuesSorted == null || issuesSorted.isEmpty()) return;
    // The non-matching branch subtracts two sorted sequences, so it depends on this order. The
    // check only runs when assertions are enabled.
    assert issuesSorted.isSorted() : issuesSorted;
    boolean debug = logger.isDebugEnabled();
    long start = debug ? System.nanoTime() : 0;
    Clause whereClause = query == null ? null : query.getWhereClause();
    int chunkSize = myChunkSize;
    // One buffer and one hit collector serve every chunk, and the buffer is cleared before each
    // chunk's search.
    LongArray chunkMatching = new LongArray(chunkSize);
    IssueIdHitCollector hitCollector = collector(chunkMatching);
    int issueCount = issuesSorted.size();
    for (int i = 0; i < issueCount; i += chunkSize) {
      // Only the last chunk gets smaller. For example, with 2500 issues and a chunk size of 1000,
      // the chunks are [0,1000), [1000,2000) and [2000,2500).
      chunkSize = Math.min(chunkSize, issueCount - i);
      LongList chunk = issuesSorted.subList(i, i + chunkSize);
      JqlClauseBuilder cb = JqlQueryBuilder.newBuilder().where()
        .addNumberCondition("id", Operator.IN, chunk.toList());
      // Without a where clause, the chunk query only applies the id filter plus the user's
      // permissions. So issues the user cannot see count as non-matching.
      if (whereClause != null)
        cb.and().addClause(whereClause);
      Query chunkQuery = cb.buildQuery();
      matchSortedIssuesChunk(chunkQuery, user, overrideSecurity, hitCollector, chunkMatching);
      // No hits means the whole chunk is non-matching. In negative mode all of it is added, and in
      // positive mode nothing is.
      if (chunkMatching.isEmpty()) {
        if (!collectMatching) collector.addAll(chunk);
      } else if (collectMatching) {
        collector.addAll(chunkMatching);
      } else if (chunkMatching.size() < chunk.size()) {
        // Hits arrive in index order, not id order, and LongMinusIterator needs both sides sorted.
        chunkMatching.sortUnique();
        LongMinusIterator miss = new LongMinusIterator(chunk.iterator(), chunkMatching.iterator());
        collector.addAll(miss);
      }
    }

    if(debug) {
      long finish = System.nanoTime();
      // Elapsed time is shown in milliseconds, and "!" stands in for the user when security is
      // overridden.
      logger.debug("\n+++++++ matchIssuesSorted (uncached) ==> " + (finish-start)/1000000 + "ms <== issues:" + issueCount +
        " user:" + (overrideSecurity ? "!" : StructureUtil.username(user)) + " query:" + query + " positive:" +
        collectMatching);
    }
  }

  private void matchSortedIssuesChunk(final Query chunkQuery, final ApplicationUser appUser, final boolean overrideSecurity,
    final IssueIdHitCollector hitCollectorWritingToChunk, final LongArray chunkMatching) throws SearchException
  {
    myReindexLocker.withReindexProtection(() -> {
      // The clear is inside the callable, so if the locker runs it again, the repeated search does
      // not add to hits left from an earlier attempt.
      chunkMatching.clear();
      searchLocked(chunkQuery, appUser, overrideSecurity, hitCollectorWritingToChunk);
      return null;
    });
  }

  public void matchIssuesSorted(@Nullable LongList issuesSorted, @Nullable Query query, final boolean collectMatching,
    LongCollector collector) throws SearchException
  {
    matchIssuesSorted(issuesSorted, query, collectMatching,
      StructureAuth.getUser(), StructureAuth.isSecurityOverridden(), collector);
  }

  public void readIssueField(@NotNull LongIterable issues, @Nullable Query query, @NotNull String field,
    @NotNull IssueIndexSingleFieldConsumer consumer) throws SearchException
  {
    readIssues(issues, query, collector(field, consumer));
  }

  public void readIssueField(@NotNull LongIterable issues, @Nullable Query query, @NotNull String field,
    @NotNull IssueIndexMultiFieldConsumer consumer) throws SearchException
  {
    readIssues(issues, query, collector(field, consumer));
  }


  /**
   * Add clause "id IN (issues)" to the query, execute the query and collect issue documents with target collector.
   * We add clause "id IN (issues)" instead of just accepting issues from the iterator because we want to obey
   * security restrictions.
   */
  public void readIssues(@NotNull LongIterable issues, @Nullable Query query, @NotNull final IssueIdHitCollector collector)
    throws SearchException
  {
    // An empty iterable returns before the user and security context are read.
    LongIterator it = issues.iterator();
    if (!it.hasNext()) return;

    // User, override flag and where clause are read once, so every chunk is searched under the
    // same context.
    final ApplicationUser user = StructureAuth.getUser();
    final boolean override = StructureAuth.isSecurityOverridden();
    final Clause whereClause = query == null ? null : query.getWhereClause();
    final LongArray chunk = new LongArray(myChunkSize);
    while (it.hasNext()) {
      chunk.clear();
      while (it.hasNext() && chunk.size() < myChunkSize) chunk.add(it.nextValue());
      JqlClauseBuilder cb = JqlQueryBuilder.newBuilder().where()
        .addNumberCondition("id", Operator.IN, chunk.toList());
      if (whereClause != null)
        cb.and().addClause(whereClause);
      final Query chunkQuery = cb.buildQuery();
      readIssuesChunk(chunkQuery, user, override, collector);
    }
  }

  private void readIssuesChunk(final Query chunkQuery, final ApplicationUser user, final boolean override,
    @NotNull final IssueIdHitCollector collector) throws SearchException
  {
    // the collector may already have received documents, so a retry after reindex cannot be done safely
    myReindexLocker.withReindexProtection(new CallableSearch<Object>() {
      // State of this anonymous callable instance. A second call of the same instance throws
      // instead of searching again, so documents already passed to the collector are never passed
      // twice.
      boolean firstTime = true;
      @Override
      public Object call() throws SearchException {
        if (firstTime) {
          searchLocked(chunkQuery, user, override, collector);
          firstTime = false;
        } else {
          throw new SearchException("Cannot read issue index: most likely, reindex is in progress." +
            " Please try to repeat this operation when reindexing finishes.");
        }
        return null;
      }
    });
  }

  /**
   * Runs a query and collects hits to the collector.
   * This operation is protected by the reindexing shared lock.
   * If security is overridden, the index is searched directly; otherwise the search obeys
   * the current user's permissions.
   *
   * @param luceneQuery pure Lucene query
   * @param collector hit collector
   * @throws SearchException on search error
   */
  public void luceneSearch(@NotNull final org.apache.lucene.search.Query luceneQuery, @NotNull final Collector collector)
    throws SearchException
  {
    // The context is read on the calling thread before entering reindex protection, and the lambda
    // uses these captured values.
    final ApplicationUser user = StructureAuth.getUser();
    final boolean override = StructureAuth.isSecurityOverridden();
    myReindexLocker.withReindexProtection(() -> {
      if (override) {
        luceneSearchOverrideSecurity(luceneQuery, collector);
      } else {
        // The JQL part is empty, so the Lucene query alone decides the hits, with permission
        // filtering left to the search provider.
        Query emptyQuery = new QueryImpl();
        mySearchProvider.search(emptyQuery, user, collector, luceneQuery);
      }
      return null;
    });
  }

  private static void luceneSearchOverrideSecurity(org.apache.lucene.search.Query luceneQuery, Collector collector)
    throws SearchException
  {
    // Searches the "issues" index directly, with no permission filtering. IOException is wrapped
    // into SearchException.
    IndexSearcher searcher = getSearcher();
    try {
      searcher.search(luceneQuery, collector);
    } catch (IOException e) {
      throw new SearchException("luceneSearchOverrideSecurity failed " + e.getMessage(), e);
    }
  }

  private static IndexSearcher getSearcher() {
    SearchProviderFactory factory =
      (SearchProviderFactory) JiraComponents.getComponentOfType(SearchProviderFactory.class);
    // Fails fast when the component lookup returns null.
    if (factory == null) throw new IllegalStateException("no SearchProviderFactory");
    return factory.getSearcher("issues");
  }

  /**
   * Callers wrap this in reindex protection. The method itself takes no lock.
   */
  private void searchLocked(Query query, ApplicationUser user, boolean overrideSecurity, Collector hitCollector)
    throws SearchException
  {
    if (overrideSecurity) {
      mySearchProvider.searchOverrideSecurity(query, user, hitCollector);
    } else {
      mySearchProvider.search(query, user, hitCollector);
    }
  }

  private void searchAndSortLocked(@NotNull Query query, @NotNull Collector collector, @NotNull PagerFilter filter)
    throws SearchException
  {
    // User and security override are read from StructureAuth at the moment of the search.
    ApplicationUser user = StructureAuth.getUser();
    if (StructureAuth.isSecurityOverridden()) {
      mySearchProvider.searchAndSortOverrideSecurity(query, user, collector, filter);
    } else {
      mySearchProvider.searchAndSort(query, user, collector, filter);
    }
  }

  @NotNull
  private static IssueIdHitCollector collector(@NotNull final LongCollector collector) {
    return new IssueIdHitCollector() {
      @Override
      protected void collectIssue(long id, @NotNull Document document) {
        collector.add(id);
      }
    };
  }

  @NotNull
  private static IssueIdHitCollector collector(@NotNull final String field,
    @NotNull final IssueIndexSingleFieldConsumer consumer)
  {
    // The field name goes to the IssueIdHitCollector constructor as well as being read in
    // collectIssue.
    return new IssueIdHitCollector(field) {
      @Override
      protected void collectIssue(long id, @NotNull Document document) {
        // Lucene's Document.get returns the first stored value of the field, or null when the
        // field is absent.
        consumer.consume(id, document.get(field));
      }
    };
  }

  @NotNull
  private static IssueIdHitCollector collector(@NotNull final String field,
    @NotNull final IssueIndexMultiFieldConsumer consumer)
  {
    return new IssueIdHitCollector(field) {
      @Override
      protected void collectIssue(long id, @NotNull Document document) {
        // getValues returns every stored value of the field, for multi-valued fields.
        consumer.consume(id, document.getValues(field));
      }
    };
  }

  @NotNull
  private static PagerFilter filter(int limit) {
    return limit > 0 ? PagerFilter.newPageAlignedFilter(0, limit) : PagerFilter.getUnlimitedFilter();
  }


  /**
   * Receives each hit's issue id with all stored values of the requested field.
   */
  public interface IssueIndexMultiFieldConsumer {
    void consume(long issueId, @NotNull String[] values);
  }

  /**
   * Receives each hit's issue id with the field's first stored value, which is null when the
   * document lacks the field.
   */
  public interface IssueIndexSingleFieldConsumer {
    void consume(long issueId, @Nullable String value);
  }

}
