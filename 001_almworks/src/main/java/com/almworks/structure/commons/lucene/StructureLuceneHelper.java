/*
 * Runs JQL and raw Lucene searches over the issue index and delivers the hits as issue ids, sorted
 * id arrays or field values read from the index. Each public entry point returns early with no
 * result when the reindex locker reports the index as unusable. Otherwise the search runs inside
 * myReindexLocker.withReindexProtection. Bulk operations split their ids into chunks of
 * getChunkSize() ids, build one query per chunk and call cleanLiteralsCache after each chunk.
 * Security mode and user come from StructureAuth unless a caller passes them explicitly. In
 * override mode the bridge's override-security methods are used, or an IndexSearcher directly,
 * instead of the user-checked search.
 */
package com.almworks.structure.commons.lucene;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongMinusIterator;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.compat.lucene.SearchProviderBridge;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProviderFactory;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.security.JiraAuthenticationContextImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operator.Operator;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureLuceneHelper {
  /**
   * Receives one hit together with the single stored value of the requested field, which may be
   * null.
   */
  public interface IssueIndexSingleFieldConsumer {
    void consume(long issueId, @Nullable String fieldValue);
  }

  /**
   * Receives one hit together with all values stored for the requested field.
   */
  public interface IssueIndexMultiFieldConsumer {
    void consume(long issueId, @NotNull String[] fieldValue);
  }

  /**
   * Receives one hit with a fresh map from each requested field name to its stored value.
   */
  public interface IssueIndexFieldsConsumer {
    void consume(long issueId, @NotNull Map<String, String> fieldValues);
  }

  /**
   * Lets readIssueFields callers decide how a chunk of values becomes JQL clauses; no id clause is
   * added for them.
   */
  public interface ChunkClauses {
    void addClauses(@NotNull List<Long> chunk, @NotNull JqlClauseBuilder builder);
  }

  private static final Logger logger = LoggerFactory.getLogger(StructurePluginHelper.class);
  private static final com.almworks.jira.structure.api.util.ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);
  /**
   * Request-cache key of the call counter that paces cleanLiteralsCache.
   */
  private static final String LITERALS_COUNTER_KEY = "structure.literalsCache.counter";
  /**
   * Request-cache key under which a map of JQL literals is kept; cleanLiteralsCache empties that
   * map.
   */
  private static final String LITERALS_CACHE_KEY = "jira.jql.query.literals.cache";
  private final JqlQueryParser myJqlQueryParser;
  private final SearchProviderBridge mySearchProviderBridge;
  private final ReindexLocker myReindexLocker;
  /**
   * Zero or a negative value means the chunk size falls back to Lucene's maximum boolean clause
   * count.
   */
  private final int myPredefinedChunkSize = DarkFeatures.getInteger("structure.matchIssuesSorted.chunkSize", 0);
  /**
   * Number of counted calls between two clears of the literals cache; see cleanLiteralsCache for
   * the exact cycle.
   */
  private final int myLiteralsCacheCleanupInterval = DarkFeatures.getInteger("structure.literalsCache.cleanupInterval", 100);
  /**
   * Not final: cleanLiteralsCache sets it to true after its first runtime exception, and it stays
   * true for the life of this instance.
   */
  private boolean myLiteralsCacheCleaningDisabled = DarkFeatures.getBoolean("structure.cleanLiteralsCache.disabled");

  public StructureLuceneHelper(JqlQueryParser jqlQueryParser, SearchProviderBridge searchProviderBridge, ReindexLocker reindexLocker) {
    myJqlQueryParser = jqlQueryParser;
    mySearchProviderBridge = searchProviderBridge;
    myReindexLocker = reindexLocker;
  }

  /**
   * Searches as the given user with normal permission checks, whatever StructureAuth says about
   * overriding security; ids come in hit order, not sorted.
   */
  @NotNull
  public LongArray searchQuery(@Nullable final Query query, final ApplicationUser user) throws SearchException {
    if (query == null || !isIndexUsePossible())
      return new LongArray();
    return myReindexLocker.withReindexProtection(() -> {
      LongArray results = new LongArray();
      mySearchProviderBridge.search(query, user, collector(results));
      return results;
    });
  }

  /**
   * Executes the given string search in the Lucene index.
   * If the query is blank or the index cannot be used, returns empty result
   * @return array of ids of found issues
   */
  @NotNull
  public LongArray searchQuery(@Nullable String query) throws SearchException, JqlParseException {
    if (StringUtils.isBlank(query))
      return new LongArray();
    // A JqlParseException from the parser propagates; a parsed query goes through the Query
    // overload, which uses the StructureAuth user and security mode.
    return searchQuery(myJqlQueryParser.parseQuery(query));
  }

  /**
   * Executes the given search in the Lucene index.
   * If the query is null or the index cannot be used, returns empty result
   * @return array of ids of found issues
   */
  @NotNull
  public LongArray searchQuery(@Nullable final Query query) throws SearchException {
    if (query == null || !isIndexUsePossible())
      return new LongArray();
    return myReindexLocker.withReindexProtection(() -> {
      LongArray results = new LongArray();
      final Collector collector = collector(results);
      // The current StructureAuth user and override flag decide between the user-checked and the
      // override-security search.
      searchLocked(query, StructureAuth.getUser(), StructureAuth.isSecurityOverridden(), collector);
      return results;
    });
  }

  /**
   * Parses the string and returns ids in the sort order the bridge applies; blank input yields an
   * empty array without parsing.
   */
  @NotNull
  public LongArray searchAndSortQuery(@Nullable String query) throws SearchException, JqlParseException {
    if (StringUtils.isBlank(query))
      return new LongArray();
    return searchAndSortQuery(myJqlQueryParser.parseQuery(query));
  }

  @NotNull
  public LongArray searchAndSortQuery(@Nullable Query query) throws SearchException {
    // A limit of 0 selects the unlimited pager filter.
    return searchAndSortQuery(query, 0);
  }

  @NotNull
  public LongArray searchAndSortQuery(@Nullable final Query query, final int limit) throws SearchException {
    if (query == null || !isIndexUsePossible())
      return new LongArray();
    // A limit above zero fetches only the first page of that size, e.g. limit 50 returns at most
    // 50 ids.
    return myReindexLocker.withReindexProtection(() -> searchAndSortLocked(query, filter(limit)));
  }

  /**
   * Unsorted or duplicated input is copied into a new array and sorted before matching, so the
   * caller's list is left unchanged.
   */
  public void matchIssues(@Nullable LongList issues, @Nullable final Query query, boolean collectMatching, @NotNull final LongCollector collector)
    throws SearchException
  {
    if (issues == null || issues.isEmpty())
      return;
    if (!issues.isSortedUnique()) {
      LongArray array = new LongArray(issues);
      array.sortUnique();
      issues = array;
    }
    matchIssuesSorted(issues, query, collectMatching, StructureAuth.getUser(), StructureAuth.isSecurityOverridden(), collector);
  }

  /**
   * Splits the given issue ids into chunks, executes the given query for every chunk and adds matched (or unmatched,
   * according to collectMatching) issueIds to the collector.
   * If the index cannot be used, collectMatching and collector are used as if nothing matched the query
   * @param issuesSorted Must be sorted and unique
   * @param query null for always true
   * @param collectMatching if true, the issues that match the query will be collected in the collector. Otherwise
   *                       their complement within the original set of issues will be collected in the collector.
   *                       That is if the original ids were [1,3,5,7], the query matched [3,5], then if
   *                       collectMatching = true, 3 and 5 will be added to the collector; otherwise 1 and 7 would be
   *                       added.
   * @param user user to perform the search
   * @param overrideSecurity true if the search should be executed with overridden security (as a trusted query)
   */
  public void matchIssuesSorted(
    @Nullable LongList issuesSorted, @Nullable final Query query, final boolean collectMatching,
    @Nullable final ApplicationUser user, final boolean overrideSecurity, final LongCollector collector) throws SearchException
  {
    if (issuesSorted == null || issuesSorted.isEmpty())
      return;
    // With the index unusable, no issue counts as matched: negative mode gets every input id,
    // positive mode gets nothing.
    if (!isIndexUsePossible()) {
      if (!collectMatching)
        collector.addAll(issuesSorted);
      return;
    }
    // Only sortedness is asserted; uniqueness is not checked here.
    assert issuesSorted.isSorted() : issuesSorted;
    final boolean debug = logger.isDebugEnabled();
    // time calls only in debug mode
    final long start = debug ? System.nanoTime() : 0;
    final Clause whereClause = query == null ? null : query.getWhereClause();
    int chunkSize = getChunkSize();
    // One array and one hit collector are reused for all chunks; matchSortedIssuesChunk clears the
    // array before each chunk's search.
    final LongArray chunkMatching = new LongArray(chunkSize);
    final Collector hitCollector = collector(chunkMatching);
    int issueCount = issuesSorted.size();
    for(int i = 0; i < issueCount; i += chunkSize) {
      // Only the last chunk can be shorter, e.g. 2500 ids with chunk size 1024 give chunks of
      // 1024, 1024 and 452, and the loop then ends.
      chunkSize = Math.min(chunkSize, issueCount - i);
      final LongList chunk = issuesSorted.subList(i, i + chunkSize);
      // Restricting by id IN the chunk keeps each query under the clause limit and ensures hits
      // are a subset of the chunk.
      JqlClauseBuilder cb = JqlQueryBuilder.newBuilder().where().addNumberCondition("id", Operator.IN, chunk.toList());
      if (whereClause != null)
        cb.and().addClause(whereClause);
      final Query chunkQuery = cb.buildQuery();
      matchSortedIssuesChunk(chunkQuery, user, overrideSecurity, hitCollector, chunkMatching);
      cleanLiteralsCache();
      // No hits in this chunk: in negative mode the whole chunk is the complement.
      if (chunkMatching.isEmpty()) {
        if (!collectMatching)
          collector.addAll(chunk);
      } else {
        if (collectMatching)
          collector.addAll(chunkMatching);
        else if(chunkMatching.size() < chunk.size()) {
          // Hits arrive in index order, not id order, so they are sorted before the difference:
          // chunk [1,3,5,7] with hits [5,3] becomes [3,5], leaving 1 and 7.
          chunkMatching.sortUnique();
          LongMinusIterator miss = new LongMinusIterator(chunk.iterator(), chunkMatching.iterator());
          collector.addAll(miss);
        }
      }
    }
    if (debug) {
      long finish = System.nanoTime();
      // Elapsed time is logged in milliseconds; "!" stands in for the user name when security is
      // overridden.
      logger.debug("\n+++++++ matchIssuesSorted (uncached) ==> " + ((finish - start) / 1000000) + "ms <== "
        + "issues:" + issueCount + " user:" + (overrideSecurity ? "!" : StructureUtil.username(user))
        + " query:" + query + " positive:" + collectMatching);
    }
  }

  private void matchSortedIssuesChunk(final Query chunkQuery, final ApplicationUser appUser,
    final boolean overrideSecurity, final Collector hitCollectorWritingToChunk, final LongArray chunkMatching) throws SearchException
  {
    // Clearing here makes the caller treat the chunk as having no matches.
    if (!isIndexUsePossible()) {
      chunkMatching.clear();
      return;
    }
    myReindexLocker.withReindexProtection((CallableSearch<Void>)() -> {
      // Clearing inside the callable means each run of it starts from an empty array, so hits from
      // an earlier run are not kept.
      chunkMatching.clear();
      searchLocked(chunkQuery, appUser, overrideSecurity, hitCollectorWritingToChunk);
      return null;
    });
  }

  /**
   * Uses the StructureAuth user and override flag.
   */
  public void matchIssuesSorted(@Nullable LongList issuesSorted, @Nullable final Query query, boolean collectMatching, LongCollector collector) throws SearchException {
    matchIssuesSorted(issuesSorted, query, collectMatching, StructureAuth.getUser(), StructureAuth.isSecurityOverridden(), collector);
  }

  public void readIssueField(@NotNull LongIterable issues, @Nullable Query query, @NotNull final String field, @NotNull IssueIndexSingleFieldConsumer consumer) throws SearchException {
    readIssues(issues, query, collector(field, consumer));
  }

  /**
   * Same as the single-value overload but passes every stored value of the field.
   */
  public void readIssueField(@NotNull LongIterable issues, @Nullable Query query, @NotNull final String field, @NotNull IssueIndexMultiFieldConsumer consumer) throws SearchException {
    readIssues(issues, query, collector(field, consumer));
  }

  /**
   * Reads the fields of the issues that the clauses of each chunk of values select: the values are
   * cut into chunks, each chunk gives one query (its clauses added by the caller), and every issue
   * found is passed on with the values of the fields.
   */
  public void readIssueFields(@NotNull LongIterable values, @NotNull List<String> fields, @NotNull ChunkClauses clauses,
    @NotNull IssueIndexFieldsConsumer consumer) throws SearchException
  {
    // Values need not be sorted or unique; each consecutive group of up to chunkSize values forms
    // one query.
    LongIterator it = values.iterator();
    if (!it.hasNext() || !isIndexUsePossible())
      return;
    final ApplicationUser user = StructureAuth.getUser();
    final boolean override = StructureAuth.isSecurityOverridden();
    int chunkSize = getChunkSize();
    final LongArray chunk = new LongArray(chunkSize);
    // One collector serves every chunk, so the consumer sees the hits of all chunks in sequence.
    Collector collector = collector(fields, consumer);
    while (it.hasNext()) {
      chunk.clear();
      while (it.hasNext() && chunk.size() < chunkSize)
        chunk.add(it.nextValue());
      JqlClauseBuilder cb = JqlQueryBuilder.newBuilder().where();
      clauses.addClauses(chunk.toList(), cb);
      readIssuesChunk(cb.buildQuery(), user, override, collector);
      cleanLiteralsCache();
    }
  }

  /**
   * Ids need not be sorted; hits go straight to the collector, per chunk in whatever order the
   * search yields them.
   */
  public void readIssues(@NotNull LongIterable issues, @Nullable Query query, @NotNull Collector collector) throws SearchException {
    LongIterator it = issues.iterator();
    if (!it.hasNext() || !isIndexUsePossible())
      return;
    final ApplicationUser user = StructureAuth.getUser();
    final boolean override = StructureAuth.isSecurityOverridden();
    final Clause whereClause = query == null ? null : query.getWhereClause();
    int chunkSize = getChunkSize();
    final LongArray chunk = new LongArray(chunkSize);
    while (it.hasNext()) {
      chunk.clear();
      // Fills the reused chunk array with up to chunkSize ids from the iterator.
      while(it.hasNext() && chunk.size() < chunkSize)
        chunk.add(it.nextValue());
      JqlClauseBuilder cb = JqlQueryBuilder.newBuilder().where().addNumberCondition("id", Operator.IN, chunk.toList());
      if (whereClause != null)
        cb.and().addClause(whereClause);
      final Query chunkQuery = cb.buildQuery();
      readIssuesChunk(chunkQuery, user, override, collector);
      cleanLiteralsCache();
    }
  }

  /**
   * The collector keeps what it received, so a repeated call of the callable would deliver the
   * same hits twice; it throws instead.
   */
  private void readIssuesChunk(final Query chunkQuery, final ApplicationUser user, final boolean override, @NotNull final Collector collector)
    throws SearchException
  {
    if (!isIndexUsePossible())
      return;
    myReindexLocker.withReindexProtection(new CallableSearch<Object>() {
      // Per-invocation flag, so each chunk gets its own first search.
      boolean firstTime = true;
      @Override
      public Object call() throws SearchException {
        // the search runs only on the first call; a repeated call fails instead of searching again
        if (firstTime) {
          searchLocked(chunkQuery, user, override, collector);
          firstTime = false;
          return null;
        }
        throw new SearchException("Cannot read issue index: most likely, reindex is in progress. Please try to repeat this operation when reindexing finishes.");
      }
    });
  }

  /**
   * Performs a lucene query and collects the result.
   * Skips access check if StructureAuth.isSecurityOverridden(), otherwise searches as the current user.
   * Runs under reindex protection.
   */
  public void luceneSearch(@NotNull final org.apache.lucene.search.Query luceneQuery, @NotNull final Collector collector) throws SearchException {
    // User and override flag are read from StructureAuth before the index check; the lambda
    // captures them.
    final ApplicationUser user = StructureAuth.getUser();
    final boolean override = StructureAuth.isSecurityOverridden();
    if (!isIndexUsePossible())
      return;
    myReindexLocker.withReindexProtection(() -> {
      if (override) {
        luceneSearchOverrideSecurity(luceneQuery, collector);
      } else {
        // An empty JQL query is passed together with the Lucene query to the user-checked bridge
        // search.
        final Query emptyQuery = new QueryImpl();
        mySearchProviderBridge.search(emptyQuery, user, collector, luceneQuery);
      }
      return null;
    });
  }

  /**
   * Searches the issue index directly with no permission check; an IOException is wrapped in a
   * SearchException keeping its message.
   */
  private static void luceneSearchOverrideSecurity(org.apache.lucene.search.Query luceneQuery, Collector collector) throws SearchException {
    final IndexSearcher searcher = getSearcher();
    try {
      searcher.search(luceneQuery, collector);
    } catch (IOException e) {
      throw new SearchException("luceneSearchOverrideSecurity failed " + e.getMessage(), e);
    }
  }

  /**
   * Throws IllegalStateException when no SearchProviderFactory component can be found; otherwise
   * returns the searcher for the "issues" index.
   */
  private static IndexSearcher getSearcher() {
    final SearchProviderFactory factory = JiraComponents.getComponentOfType(SearchProviderFactory.class);
    if (factory == null)
      throw new IllegalStateException("no SearchProviderFactory");
    return CommonsLuceneBridge.getSearcher(factory, "issues");
  }

  private void searchLocked(Query query, ApplicationUser user, boolean overrideSecurity, Collector hitCollector)
    throws SearchException
  {
    if (overrideSecurity) {
      mySearchProviderBridge.searchOverrideSecurity(query, user, hitCollector);
    } else {
      mySearchProviderBridge.search(query, user, hitCollector);
    }
  }

  /**
   * Same choice between override and user-checked search as searchLocked, but through the sorting,
   * paged bridge methods.
   */
  private LongArray searchAndSortLocked(@NotNull Query query, @NotNull PagerFilter filter) throws SearchException {
    final ApplicationUser user = StructureAuth.getUser();
    if (StructureAuth.isSecurityOverridden())
      return mySearchProviderBridge.searchAndSortOverrideSecurity(query, user, filter);
    else
      return mySearchProviderBridge.searchAndSort(query, user, filter);
  }

  private boolean isIndexUsePossible() {
    // Each failed check logs the warning under the "inconsistent-index" key and makes callers
    // return empty or do nothing.
    if (!myReindexLocker.isIndexUseProbablyPossible()) {
      considerateLogger.warn("inconsistent-index", "Structure cannot perform Lucene search operation because a full reindex index is in progress or index is inconsistent with the database.");
      return false;
    }
    return true;
  }

  /**
   * Clears the JQL literals cache kept in the request cache after every
   * myLiteralsCacheCleanupInterval calls, so that it does not grow too large.
   * On any runtime exception the cleaning is disabled.
   */
  private void cleanLiteralsCache() {
    if (myLiteralsCacheCleaningDisabled)
      return;
    try {
      // Without a request cache, for example outside a request, there is nothing to clean.
      Map<String, Object> cache = JiraAuthenticationContextImpl.getRequestCache();
      if (cache == null)
        return;
      // Trace with interval 100: calls 1 to 100 store 1 to 100; call 101 finds 100, returns null
      // so compute removes the counter and the cache is cleared; call 102 starts again at 1.
      Object counter = cache.compute(LITERALS_COUNTER_KEY, (key, value) -> {
        int intValue = value instanceof Integer ? (Integer)value : 0;
        return intValue >= myLiteralsCacheCleanupInterval ? null : intValue + 1;
      });
      if (counter == null) {
        Object cacheObject = cache.get(LITERALS_CACHE_KEY);
        // Only a Map stored under the key is cleared; any other object is left alone.
        if (cacheObject instanceof Map) {
          Map<?, ?> literalsCache = (Map)cacheObject;
          literalsCache.clear();
          logger.info("Cleared " + LITERALS_CACHE_KEY + " to avoid too extensive literals cache usage");
        }
      }
    } catch (RuntimeException ex) {
      myLiteralsCacheCleaningDisabled = true;
      logger.error("Got an exception trying to clean literals cache!" +
        "\n\n--- LITERAL CACHE SAFEGUARD DISABLED! ---\n\n", ex);
    }
  }

  private int getChunkSize() {
    // A positive dark-feature value wins; otherwise the size equals the current Lucene maximum
    // clause count, so an id IN list never has more terms than that.
    return myPredefinedChunkSize > 0 ? myPredefinedChunkSize : BooleanQuery.getMaxClauseCount();
  }

  @NotNull
  private static Collector collector(@NotNull final LongCollector collector) {
    // Every hit's issue id is added to the given collector.
    return CommonsLuceneBridge.createIssueHitCollector((doc, id) -> collector.add(id));
  }

  @NotNull
  private static Collector collector(@NotNull String field, @NotNull final IssueIndexSingleFieldConsumer consumer) {
    // The field name is passed to the hit collector factory along with the callback that reads it.
    return CommonsLuceneBridge.createIssueHitCollector((doc, id) -> consumer.consume(id, doc.get(field)), field);
  }

  @NotNull
  private static Collector collector(@NotNull String field, @NotNull final IssueIndexMultiFieldConsumer consumer) {
    return CommonsLuceneBridge.createIssueHitCollector((doc, id) -> consumer.consume(id, doc.getValues(field)), field);
  }

  @NotNull
  private static Collector collector(@NotNull List<String> fields, @NotNull final IssueIndexFieldsConsumer consumer) {
    return CommonsLuceneBridge.createIssueHitCollector((doc, id) -> {
      // A new map for each hit, so a consumer may keep it after the call.
      Map<String, String> values = new HashMap<>();
      for (String field : fields) {
        values.put(field, doc.get(field));
      }
      consumer.consume(id, values);
    }, fields.toArray(new String[0]));
  }

  @NotNull
  private static PagerFilter filter(int limit) {
    // Any limit of zero or below gives the unlimited filter.
    return limit > 0 ?
      PagerFilter.newPageAlignedFilter(0, limit) :
      PagerFilter.getUnlimitedFilter();
  }
}
