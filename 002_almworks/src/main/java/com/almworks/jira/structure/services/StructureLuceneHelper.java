/*
 * Runs JQL searches against the issue index and returns matching issue ids, filters given id lists
 * by a query, and streams stored index fields of given issues to consumers. Large id lists are
 * split into chunks, and each chunk becomes a query of the form "id IN (chunk) AND original where
 * clause". Each search runs inside the reindex locker's optimistic lock, and hit collectors turn
 * index documents into ids or field values. The non-deprecated methods read the user and the
 * security-override flag from StructureAuth, while the deprecated ones take the user as an
 * argument.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongMinusIterator;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.util.CallableE;
import com.almworks.jira.structure.util.IssueIdHitCollector;
import com.almworks.jira.structure.util.JiraUsers;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operator.Operator;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Collector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureLuceneHelper {
  private static final Logger logger = LoggerFactory.getLogger(StructurePluginHelper.class);

  /**
   * Upper bound on how many issue ids go into one "id IN" clause; matchIssuesSorted and readIssues
   * split their input at this size, so 230 ids become three searches of 100, 100 and 30 ids.
   */
  private static final int BULK_QUERY_CHUNK_SIZE = 100;

  private final JqlQueryParser myJqlQueryParser;
  private final SearchProvider mySearchProvider;
  /**
   * Every search and collector creation is wrapped by this locker; the callables below allow for
   * their call method running more than once: one clears its output first, another refuses a
   * second run.
   */
  private final ReindexLocker myReindexLocker;

  public StructureLuceneHelper(JqlQueryParser jqlQueryParser, SearchProvider searchProvider,
    ReindexLocker reindexLocker)
  {
    myJqlQueryParser = jqlQueryParser;
    mySearchProvider = searchProvider;
    myReindexLocker = reindexLocker;
  }

  /**
   * @deprecated use non-deprecated version, which doesn't require a `user` argument
   */
  @Deprecated
  public LongArray searchQuery(String query, final User user) throws SearchException, JqlParseException {
    return searchQuery(myJqlQueryParser.parseQuery(query), user);
  }

  /**
   * @deprecated use non-deprecated version, which doesn't require a `user` argument
   */
  @Deprecated
  public LongArray searchQuery(final Query query, final User user) throws SearchException {
    // This deprecated path always uses the non-overriding search with the given user, whatever
    // StructureAuth's override flag says.
    return myReindexLocker.withOptimisticReindexLock(new CallableE<LongArray, SearchException>() {
      public LongArray call() throws SearchException {
        // The array is created inside call, so if the locker invokes call again, hits from an
        // earlier attempt are not kept.
        LongArray issues = new LongArray();
        mySearchProvider.search(query, JiraUsers.from(user), collectorLocked(issues));
        return issues;
      }
    });
  }

  public LongArray searchQuery(String query) throws SearchException, JqlParseException {
    return searchQuery(myJqlQueryParser.parseQuery(query));
  }

  public LongArray searchQuery(final Query query) throws SearchException {
    return myReindexLocker.withOptimisticReindexLock(new CallableE<LongArray, SearchException>() {
      @Override
      public LongArray call() throws SearchException {
        LongArray issues = new LongArray();
        IssueIdHitCollector collector = collectorLocked(issues);
        // User and override flag are read from StructureAuth when the search runs, so the result
        // depends on the caller's current auth context.
        searchLocked(query, StructureAuth.getUser(), StructureAuth.isSecurityOverridden(), collector);
        return issues;
      }
    });
  }

  public LongArray searchAndSortQuery(String query) throws SearchException, JqlParseException {
    return searchAndSortQuery(myJqlQueryParser.parseQuery(query));
  }

  public LongArray searchAndSortQuery(Query query) throws SearchException {
    return searchAndSortQuery(query, 0);
  }

  /**
   * A limit of 0, which the one-argument overload passes, or any negative value means no limit; a
   * positive limit returns at most that many ids from the first page of sorted results.
   */
  public LongArray searchAndSortQuery(final Query query, final int limit) throws SearchException {
    return myReindexLocker.withOptimisticReindexLock(new CallableE<LongArray, SearchException>() {
      public LongArray call() throws SearchException {
        LongArray issues = new LongArray();
        searchAndSortLocked(query, collectorLocked(issues), filter(limit));
        return issues;
      }
    });
  }

  /**
   * @param issues             list of issue ids, neither need to be sorted nor unique
   * @param query              the query to check the issues against
   * @param collectMatching    the required outcome of the matching (match successful/ match failed)
   * @param collector          the collector will be fed with the resulting issues
   * @param user               required for security
   * @param overrideSecurity   whether security filtering should be bypassed
   *
   * @deprecated use non-deprecated version, which doesn't require a `user` argument
   */
  @Deprecated
  public void matchIssues(LongList issues, final User user, Query query, boolean collectMatching,
    boolean overrideSecurity, LongCollector collector) throws SearchException
  {
    // Null or empty input returns without touching the collector, for both values of
    // collectMatching.
    if (issues == null || issues.isEmpty())
      return;
    // The caller's list is not changed: unsorted or duplicated input is copied into a new array
    // that is sorted and deduplicated, e.g. [5, 3, 5] becomes [3, 5].
    if (!issues.isSortedUnique()) {
      LongArray array = new LongArray(issues);
      array.sortUnique();
      issues = array;
    }
    matchIssuesSorted(issues, user, query, collectMatching, overrideSecurity, collector);
  }

  /**
   * @param issues             list of issue ids, neither need to be sorted nor unique
   * @param query              the query to check the issues against
   * @param collectMatching    the required outcome of the matching (match successful/ match failed)
   * @param collector          the collector will be fed with the resulting issues
   */
  public void matchIssues(LongList issues, Query query, boolean collectMatching, LongCollector collector) 
    throws SearchException 
  {
    // Takes user and override flag from StructureAuth and delegates to the deprecated overload,
    // which also handles sorting and deduplication.
    matchIssues(issues, JiraUsers.toDirectoryUser(StructureAuth.getUser()), query, collectMatching, StructureAuth.isSecurityOverridden(), collector);
  }
  
  /** 
   * @deprecated use non-deprecated version, which doesn't require a `user` argument
   */
  @Deprecated
  public void matchIssuesSorted(@Nullable LongList issuesSorted, User user, @Nullable Query query,
    boolean collectMatching, boolean overrideSecurity, LongCollector collector) throws SearchException
  {
    if (issuesSorted == null || issuesSorted.isEmpty()) return;
    // Callers must pass ascending ids; the non-matching branch subtracts one sorted sequence from
    // another, which needs the chunk in order.
    assert issuesSorted.isSorted() : issuesSorted;
    boolean debug = logger.isDebugEnabled();
    long start = debug ? System.nanoTime() : 0L;
    // With a null query each chunk query is only the id condition, so it matches every chunk issue
    // visible under the chosen security mode.
    Clause whereClause = query == null ? null : query.getWhereClause();
    LongArray chunkMatching = new LongArray(BULK_QUERY_CHUNK_SIZE);
    // One hit collector feeding chunkMatching is reused for all chunks; matchSortedIssuesChunk
    // clears chunkMatching before each chunk's search.
    IssueIdHitCollector hitCollector = collector(chunkMatching);
    final ApplicationUser appUser = JiraUsers.from(user);
    int issueCount = issuesSorted.size();
    for (int i = 0; i < issueCount; ) {
      final int chunkSize = Math.min(BULK_QUERY_CHUNK_SIZE, issueCount - i);
      LongList chunk = issuesSorted.subList(i, i + chunkSize);
      JqlClauseBuilder cb = JqlQueryBuilder.newBuilder().where()
        .addNumberCondition("id", Operator.IN, chunk.toList());
      if (whereClause != null) cb = cb.and().addClause(whereClause);
      Query chunkQuery = cb.buildQuery();
      matchSortedIssuesChunk(chunkQuery, appUser, overrideSecurity, hitCollector, chunkMatching);
      // Nothing matched: for negative matching the whole chunk is a miss and is passed on as is.
      if (chunkMatching.isEmpty()) {
        if (!collectMatching) {
          collector.addAll(chunk);
        }
      } else if (collectMatching) {
        // todo need guarantee here that chunkMatching result is a subset of input!
        
        // todo: guarantee chunkMatching is sorted
        collector.addAll(chunkMatching); 
      } else {
        // When every chunk id matched the sizes are equal and nothing is added; otherwise misses
        // are chunk minus matches, e.g. chunk [3, 5, 8] with matches [8, 3] sorts to [3, 8] and
        // yields [5].
        if (chunkMatching.size() < chunk.size()) {
          // chunkMatching is a subset of chunk if both are sorted
          // guarantee chunkMatching is sorted
          chunkMatching.sortUnique();
          LongMinusIterator miss = new LongMinusIterator(chunk.iterator(), chunkMatching.iterator());
          collector.addAll(miss);
        }
      }
      i += chunkSize;
    }
    // Timing is measured only with debug logging on; "!" in place of the user name marks a
    // security-overridden run.
    if (debug) {
      long finish = System.nanoTime();
      logger.debug("\n+++++++ matchIssueSorted (uncached) ==> " + ((finish - start) / 1000000L) + "ms <== issues:" + issueCount + " user:" + (overrideSecurity ? "!" : StructureUtil.username(user)) + " query:" + query + " positive:" + collectMatching);
    }
  }

  /**
   * Searches one chunk under the optimistic lock; clearing chunkMatching inside call means a
   * repeated attempt starts from an empty result instead of appending to earlier hits.
   */
  private void matchSortedIssuesChunk(final Query chunkQuery, final ApplicationUser appUser, 
    final boolean overrideSecurity, final IssueIdHitCollector hitCollectorWritingToChunk, final LongArray chunkMatching) 
    throws SearchException 
  {
    myReindexLocker.withOptimisticReindexLock(new CallableE<Void, SearchException>() {
      @Override
      public Void call() throws SearchException {
        chunkMatching.clear();
        searchLocked(chunkQuery, appUser, overrideSecurity, hitCollectorWritingToChunk);
        return null;
      }
    });
  }

  public void matchIssuesSorted(@Nullable LongList issuesSorted, @Nullable Query query, boolean collectMatching, 
    LongCollector collector) throws SearchException 
  {
    matchIssuesSorted(issuesSorted, JiraUsers.toDirectoryUser(StructureAuth.getUser()), query, collectMatching, StructureAuth.isSecurityOverridden(), collector);
  }

  /**
   * The consumer gets the first stored value of the field for each matched issue, or null when the
   * document has no such field.
   */
  public void readIssueField(@NotNull LongIterable issues, @Nullable Query query, @NotNull String field,
    @NotNull IssueIndexSingleFieldConsumer consumer) throws SearchException 
  {
    readIssues(issues, query, collector(field, consumer));
  }

  public interface IssueIndexMultiFieldConsumer {
    void consume(long id, @NotNull String[] values);
  }

  public interface IssueIndexSingleFieldConsumer {
    void consume(long id, @Nullable String value);
  }

  /**
   * Multi-valued variant: the consumer gets every stored value of the field for each matched
   * issue.
   */
  public void readIssueField(@NotNull LongIterable issues, @Nullable Query query, 
    @NotNull String field, @NotNull IssueIndexMultiFieldConsumer consumer) throws SearchException
  {
    readIssues(issues, query, collector(field, consumer));
  }

  /**
   * Issues are chunked in iteration order without sorting or deduplication; issues excluded by the
   * optional query or by security never reach the collector.
   */
  public void readIssues(@NotNull LongIterable issues, @Nullable Query query, @NotNull final IssueIdHitCollector collector) 
    throws SearchException 
  {
    LongIterator it = issues.iterator();
    // Empty input returns before StructureAuth is read or any search is made.
    if (!it.hasNext()) return;
    // User and override flag are read once and used for every chunk.
    final ApplicationUser user = StructureAuth.getUser();
    final boolean override = StructureAuth.isSecurityOverridden();
    final Clause whereClause = query == null ? null : query.getWhereClause();
    LongArray chunk = new LongArray(BULK_QUERY_CHUNK_SIZE);
    while (it.hasNext()) {
      // The same buffer is reused for each chunk and cleared before it is refilled.
      chunk.clear();
      while (it.hasNext() && chunk.size() < BULK_QUERY_CHUNK_SIZE) {
        chunk.add(it.nextValue());
      }
      JqlClauseBuilder cb = JqlQueryBuilder.newBuilder().where()
        .addNumberCondition("id", Operator.IN, chunk.toList());
      if (whereClause != null) {
        cb = cb.and().addClause(whereClause);
      }
      final Query chunkQuery = cb.buildQuery();

      readIssuesChunk(chunkQuery, user, override, collector);
    }
  }

  private void readIssuesChunk(final Query chunkQuery, final ApplicationUser user, final boolean override,
    @NotNull final IssueIdHitCollector collector) throws SearchException
  {
    // Hits go straight to the caller's collector and cannot be withdrawn, so a second invocation
    // of call raises SearchException instead of searching again and feeding the collector
    // duplicate hits.
    myReindexLocker.withOptimisticReindexLock(new CallableE<Object, SearchException>() {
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

  @NotNull
  private IssueIdHitCollector collector(@NotNull final LongCollector collector) throws SearchException {
    return myReindexLocker.withOptimisticReindexLock(new CallableE<IssueIdHitCollector, SearchException>() {
      @Override
      public IssueIdHitCollector call() {
        return collectorLocked(collector);
      }
    });
  }

  @NotNull
  private IssueIdHitCollector collectorLocked(@NotNull final LongCollector collector) {
    return new IssueIdHitCollector() {
      @Override
      protected void collectIssue(long id, @NotNull Document document) {
        collector.add(id);
      }
    };
  }

  @NotNull
  private IssueIdHitCollector collector(@NotNull final String field, final @NotNull IssueIndexSingleFieldConsumer consumer) throws SearchException {
    return myReindexLocker.withOptimisticReindexLock(new CallableE<IssueIdHitCollector, SearchException>() {
      @Override
      public IssueIdHitCollector call() throws SearchException {
        return new IssueIdHitCollector(field) {
          @SuppressWarnings("deprecation")
          @Override
          protected void collectIssue(long id, @NotNull Document document) {
            consumer.consume(id, document.get(field));
          }
        };
      }
    });
  }

  @NotNull
  private IssueIdHitCollector collector(@NotNull final String field, final @NotNull IssueIndexMultiFieldConsumer consumer)
    throws SearchException 
  {
    return myReindexLocker.withOptimisticReindexLock(new CallableE<IssueIdHitCollector, SearchException>() {
      @Override
      public IssueIdHitCollector call() throws SearchException {
        return new IssueIdHitCollector(field) {
          @Override
          protected void collectIssue(long id, @NotNull Document document) {
            consumer.consume(id, document.getValues(field));
          }
        };
      }
    });
  }

  /**
   * Chooses the provider's security-overriding search when overrideSecurity is true, otherwise the
   * search filtered by user's permissions; callers run it inside the optimistic lock.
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
    ApplicationUser user = StructureAuth.getUser();
    if (StructureAuth.isSecurityOverridden()) {
      mySearchProvider.searchAndSortOverrideSecurity(query, user, collector, filter);
    } else {
      mySearchProvider.searchAndSort(query, user, collector, filter);
    }
  }

  @NotNull
  private static PagerFilter filter(int limit) {
    // Example: limit 50 gives a page starting at 0 with at most 50 results; limit 0 or -1 gives
    // the unlimited filter.
    return limit > 0 ? PagerFilter.newPageAlignedFilter(0, limit) : PagerFilter.getUnlimitedFilter();
  }  
}
