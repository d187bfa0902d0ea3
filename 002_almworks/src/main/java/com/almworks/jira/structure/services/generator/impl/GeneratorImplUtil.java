/*
 * Shared helpers for generators that work from JQL and from the preview forest. createJQLFragment
 * emits search results as rows and registers a change filter that decides when the fragment must
 * be regenerated. collectMatchingIssueRoots tests the preview forest's issue roots against a query
 * and memoises the answers in a map kept in the GenerationContext. getIssueCache owns that map and
 * invalidates it using the context's item version update and a caller token. hasGenerators reports
 * whether a fragment contains generator rows.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.forest.ItemForestBuilder;
import com.almworks.jira.structure.api2g.generator.ItemChangeFilter;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.itemtracker.ItemVersionUpdate;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.v2.MissingRowException;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.Query;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneratorImplUtil {
  private static final Logger logger = LoggerFactory.getLogger(GeneratorImplUtil.class);

  /**
   * Context object keys; the three entries together describe one cache map: its contents, the data
   * version it is valid for, and the token it was built with.
   */
  private static final Object ISSUE_CACHE_MAP_KEY = "issueCacheMap";
  private static final Object ISSUE_CACHE_VERSION_KEY = "issueCacheVersion";
  private static final Object ISSUE_CACHE_TOKEN_KEY = "issueCacheToken";

  public static void createJQLFragment(@NotNull Query query, int maxIssues, @NotNull StructureGenerator.GenerationContext context, @NotNull ItemForestBuilder output, @NotNull StructurePluginHelper helper) throws SearchException
  {
    // When the configuration is limited to some projects, the scope clause is ANDed into the
    // user's query, so both the search and the later change checks see only configured projects.
    StructureConfiguration cfg = helper.getConfiguration();
    final Query scopedQuery;
    if (cfg.isEnabledForAllProjects())
      scopedQuery = query;
    else {
      JqlQueryBuilder builder = JqlQueryBuilder.newBuilder(query);
      cfg.addConfigurationScopeClause(builder.where());
      scopedQuery = builder.buildQuery();
    }

    // Rows are emitted in the search's order before sortUnique runs; sorting first would lose the
    // search order in the output.
    final LongArray issuesSeen = helper.searchAndSortQuery(scopedQuery, maxIssues);
    for (LongIterator it : issuesSeen) {
      output.nextRow(CoreIdentities.issue(it.value()));
    }
    // Sorted, duplicate-free order is required by the binarySearch in the change filter below.
    issuesSeen.sortUnique();

    context.addItemChangeFilter(new ItemChangeFilter() {
      @Override
      public boolean accept(@NotNull Iterable<ItemIdentity> itemIds, @NotNull StructureGenerator.ItemChangeFilterContext context) {
        LongArray issues = new LongArray();
        for (ItemIdentity itemId : itemIds) {
          if (CoreIdentities.isIssue(itemId)) {
            if (issuesSeen.binarySearch(itemId.getLongId()) >= 0) return true;
            issues.add(itemId.getLongId());
          }
        }
        if (issues.isEmpty()) return false;
        LongArray match = new LongArray();
        // matchIssuesSorted needs sorted input.
        issues.sort();
        try {
          // A SearchException leaves match empty, so the change is treated as not relevant.
          helper.matchIssuesSorted(issues, scopedQuery, true, match);
        } catch (SearchException ignored) {
        }
        return match.size() > 0;
      }
    });
  }

  /**
   * Returns the ids of root-level issue rows that match the query. Answers cached for earlier
   * versions are reused, and only unknown issues are sent to the search in a single batch. The
   * query text is the cache token, so a different query resets the cache.
   */
  public static LongSet collectMatchingIssueRoots(@NotNull StructureGenerator.GenerationContext context, @NotNull Query query, @NotNull StructurePluginHelper helper) {
    LongObjHppcOpenHashMap<Boolean> issueCache = getIssueCache(context, query.toString());
    ItemForest forest = context.previewForest();
    LongArray roots = forest.getForest().getRoots();
    LongOpenHashSet result = LongOpenHashSet.createForAdd(roots.size());
    LongArray missingIssues = null;
    for (LongIterator i : roots) {
      ItemIdentity itemId = forest.getRow(i.value()).getItemId();
      if (!CoreIdentities.isIssue(itemId))
        continue;
      if (issueCache.containsKey(itemId.getLongId())) {
        // lget reads the value located by the containsKey call just above, so these two calls must
        // stay adjacent.
        if (Boolean.TRUE.equals(issueCache.lget()))
          result.add(itemId.getLongId());
      } else {
        if (missingIssues == null)
          missingIssues = new LongArray();
        missingIssues.add(itemId.getLongId());
      }
    }
    if (missingIssues != null) {
      try {
        helper.matchIssues(missingIssues, query, true, result);
        for (LongIterator i: missingIssues)
          issueCache.put(i.value(), result.contains(i.value()));
      } catch (SearchException e) {
        logger.warn("error checking issues", e);
        // On failure the whole result is cleared, including hits from the cache, and nothing from
        // this batch is cached.
        result.clear();
      }
    }
    return result;
  }

  /**
   * Rows that throw MissingRowException are skipped instead of ending the scan.
   */
  public static boolean hasGenerators(@NotNull ItemForest fragment) {
    for (LongIterator i : fragment.getForest().getRows()) {
      try {
        StructureRow row = fragment.getRow(i.value());
        if (CoreIdentities.isGenerator(row.getItemId()))
          return true;
      } catch (MissingRowException ignored) {
      }
    }
    return false;
  }

  @NotNull
  public static <V> LongObjHppcOpenHashMap<V> getIssueCache(@NotNull StructureGenerator.GenerationContext context, @Nullable Object token) {
    ItemVersionUpdate itemsUpdate = context.itemsUpdate();
    token = StructureUtil.nnv(token, ISSUE_CACHE_TOKEN_KEY);
    LongObjHppcOpenHashMap<V> map = (LongObjHppcOpenHashMap<V>) context.getObject(ISSUE_CACHE_MAP_KEY);
    DataVersion mapVersion = (DataVersion) context.getObject(ISSUE_CACHE_VERSION_KEY);
    Object mapToken = context.getObject(ISSUE_CACHE_TOKEN_KEY);
    if (map != null && mapVersion != null && mapToken != null && mapVersion.equals(itemsUpdate.getVersion()) && mapToken.equals(token)) {
      return map;
    } else if (map != null && mapVersion != null && mapToken != null && mapVersion.equals(itemsUpdate.getFromVersion()) && mapToken.equals(token)) {
      // A total update may have touched any issue, so nothing in the map can be trusted.
      if (itemsUpdate.isTotalUpdate())
        map.clear();
      else for (ItemIdentity itemId : itemsUpdate.getAffectedItems()) {
        if (CoreIdentities.isIssue(itemId))
          map.remove(itemId.getLongId());
      }
    } else {
      map = new LongObjHppcOpenHashMap<>();
      context.putObject(ISSUE_CACHE_MAP_KEY, map);
    }
    // Restamped on every path, so the next call compares against the version and token just
    // served.
    context.putObject(ISSUE_CACHE_VERSION_KEY, itemsUpdate.getVersion());
    context.putObject(ISSUE_CACHE_TOKEN_KEY, token);
    return map;
  }
}
