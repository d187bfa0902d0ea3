/*
 * Helpers that generator implementations share for JQL-based work: building a forest fragment from
 * a search, checking whether item changes affect that fragment, matching preview roots against a
 * query, and checking a fragment for generator rows. Per-context caches of issue data and an issue
 * tree index are kept in the generation context's object store under a map, a version and a token
 * entry. Each cache is reused while the token stays equal: if items changed since the stored
 * version, only affected issues are dropped, or everything on a full update. The last two methods
 * build user-facing error messages that depend on whether manual adjustment is allowed.
 */
package com.almworks.jira.structure.extension.generator;

import com.almworks.integers.AbstractWritableLongObjMap;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.extender.IntArrayTreeIndex;
import com.almworks.jira.structure.extension.generator.extender.IntTreeIndex;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.row.RowUtil;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.almworks.structure.commons.lucene.reader.IssueIndexReader;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.Query;

import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneratorImplUtil {
  private static final Logger logger = LoggerFactory.getLogger(GeneratorImplUtil.class);

  /**
   * Base names for the three context entries of the generic issue cache; a caller's key is
   * appended to them so different callers get separate caches.
   */
  private static final String ISSUE_CACHE_MAP_KEY = "issueCacheMap";
  private static final String ISSUE_CACHE_VERSION_KEY = "issueCacheVersion";
  private static final String ISSUE_CACHE_TOKEN_KEY = "issueCacheToken";

  /**
   * Base names for the single issue tree index; it is always fetched without a key, so one tree
   * exists per context.
   */
  private static final String ISSUE_TREE_KEY = "issueTree";
  private static final String ISSUE_TREE_VERSION_KEY = "issueTreeVersion";
  private static final String ISSUE_TREE_TOKEN_KEY = "issueTreeToken";

  public static void createJQLFragment(@NotNull Query query, int limit, @NotNull StructureGenerator.GenerationContext context, @NotNull ItemForestBuilder builder, @NotNull StructurePluginHelper helper, @NotNull ProjectScopeCache scopeCache) throws SearchException {
    StructureConfiguration configuration = helper.getConfiguration();
    final Query scopedQuery;
    // When the configuration covers only some projects, the configuration's scope clause is added
    // to the query so the search returns only issues from enabled projects.
    if (configuration.isEnabledForAllProjects())
      scopedQuery = query;
    else {
      JqlQueryBuilder jqb = JqlQueryBuilder.newBuilder(query);
      configuration.addConfigurationScopeClause(jqb.where());
      scopedQuery = jqb.buildQuery();
    }
    LongArray issuesSeen = helper.searchAndSortQuery(scopedQuery, limit);
    // Rows are added in the order the search returned them, before sorting, so the fragment keeps
    // the search's sort order.
    for (LongIterator it : issuesSeen) {
      builder.nextRow(CoreIdentities.issue(it.value()));
    }
    // Sorting and deduplicating after the rows are built lets the change filter use binary search
    // on the captured array.
    issuesSeen.sortUnique();
    // The filter gets the unscoped query; scope is applied separately there through the project
    // scope cache.
    context.addItemChangeFilter((itemIds, ctx) -> checkItemChanges(itemIds, issuesSeen, query, scopeCache, helper));
  }

  private static boolean checkItemChanges(@NotNull Iterable<ItemIdentity> itemIds, @NotNull LongArray issuesSeen, @NotNull Query query, @NotNull ProjectScopeCache scopeCache, @NotNull StructurePluginHelper helper) {
    LongArray issues = new LongArray();
    for (ItemIdentity itemId : itemIds) {
      if (!CoreIdentities.isIssue(itemId))
        continue;
      // A changed issue that is already in the results may have stopped matching, so any such hit
      // means regeneration without running a search.
      if (issuesSeen.binarySearch(itemId.getLongId()) >= 0)
        return true;
      issues.add(itemId.getLongId());
    }
    // Only changed issues that were not in the results reach this point; they matter only if they
    // are in scope and now match the query.
    if (issues.isEmpty())
      return false;
    issues = GeneratorUtil.removeOutOfScopeIssues(issues, scopeCache);
    if (issues.isEmpty())
      return false;
    LongArray match = new LongArray();
    // The issue array is sorted before the call because the sorted matching method is used.
    issues.sort();
    try {
      helper.matchIssuesSorted(issues, query, true, match);
    } catch (SearchException e) {
    }
    // A failed search leaves match empty, so a search error reports no change.
    return match.size() > 0;
  }

  /**
   * Checks the root rows of the preview forest and returns IDs of the issues among them that match the JQL query.
   * Match results are cached per issue between calls.
   */
  public static LongSet collectMatchingIssueRoots(@NotNull StructureGenerator.GenerationContext context, @NotNull Query query, @NotNull StructurePluginHelper helper) {
    // The query text is the token, so a different query replaces the cached match results instead
    // of reusing them.
    LongObjHppcOpenHashMap<Boolean> cache = getIssueCache(context, "cmir", query.toString());

    final ItemForest forest = context.previewForest();
    LongArray roots = forest.getForest().getRoots();

    LongOpenHashSet result = LongOpenHashSet.createForAdd(roots.size());
    LongArray missingIssues = null;

    for(LongIterator it : roots) {
      ItemIdentity itemId = forest.getRow(it.value()).getItemId();
      if (!CoreIdentities.isIssue(itemId))
        continue;
      if (cache.containsKey(itemId.getLongId())) {
        // Only issues cached as matching are added; issues cached as not matching are skipped
        // without a search.
        if (Boolean.TRUE.equals(cache.lget()))
          result.add(itemId.getLongId());
      } else {
        if (missingIssues == null)
          missingIssues = new LongArray();
        missingIssues.add(itemId.getLongId());
      }
    }

    if (missingIssues != null) {
      try {
        // Matches for the uncached issues are added straight into result; each issue is then
        // cached as true or false according to whether it ended up there.
        helper.matchIssues(missingIssues, query, true, result);
        for (LongIterator it : missingIssues)
          cache.put(it.value(), result.contains(it.value()));
      } catch (SearchException e) {
        logger.warn("error checking issues", e);
        // On a search error the whole result is cleared, including cached hits, and nothing is
        // cached for the issues that were searched.
        result.clear();
      }
    }
    return result;
  }

  /**
   * Rows the fragment cannot resolve are skipped; an empty fragment returns false.
   */
  public static boolean hasGenerators(@NotNull ItemForest fragment) {
    for (LongIterator it : fragment.getForest().getRows()) {
      StructureRow row;
      try {
        row = fragment.getRow(it.value());
      } catch (MissingRowException e) {
        continue;
      }
      if (!CoreIdentities.isGenerator(row.getItemId()))
        continue;
      return true;
    }
    return false;
  }

  /**
   * Rows that cannot be resolved are ignored, so an empty fragment, or one whose rows all fail to
   * resolve, returns true.
   */
  public static boolean hasOnlyGenerators(@NotNull ItemForest fragment) {
    for (LongIterator it : fragment.getForest().getRows()) {
      StructureRow row;
      try {
        row = fragment.getRow(it.value());
      } catch (MissingRowException e) {
        continue;
      }
      if (CoreIdentities.isGenerator(row.getItemId()))
        continue;
      return false;
    }
    return true;
  }

  @NotNull
  public static <V> LongObjHppcOpenHashMap<V> getIssueCache(@NotNull StructureGenerator.GenerationContext context, @Nullable Object key, @Nullable Object token) {
    // The map is cleared on a full update, and on a partial update the changed issue IDs are
    // removed from it; no parent removal is done.
    return getIssueCache(context, key, token, ISSUE_CACHE_MAP_KEY, ISSUE_CACHE_TOKEN_KEY, ISSUE_CACHE_VERSION_KEY, LongObjHppcOpenHashMap::new, LongObjHppcOpenHashMap::clear, AbstractWritableLongObjMap::removeAll, null, null);
  }

  @NotNull
  public static IntTreeIndex getIssueTreeIndex(@NotNull StructureGenerator.GenerationContext context, @NotNull Function<? super LongSet, ? extends LongIterable> parentIds) {
    // The tree uses no key or token, so it is shared by every caller in the context; on partial
    // updates the affected issues are invalidated and the IDs returned by parentIds are removed
    // too.
    return getIssueCache(context, null, null, ISSUE_TREE_KEY, ISSUE_TREE_TOKEN_KEY, ISSUE_TREE_VERSION_KEY, IntArrayTreeIndex::new, IntTreeIndex::clear, IntTreeIndex::invalidate, parentIds, IntTreeIndex::remove);
  }

  /**
   * @param parentIds a function that, given a set of issue IDs, returns the IDs to pass to {@code remove}
   * @param remove a function that removes the IDs returned by {@code parentIds} from the cache
   */
  private static <V> V getIssueCache(@NotNull StructureGenerator.GenerationContext context, @Nullable Object key, @Nullable Object token, @NotNull String mapKey, @NotNull String tokenKey, @NotNull String versionKey, @NotNull Supplier<V> create, @NotNull Consumer<V> clear, @NotNull BiConsumer<V, LongSet> invalidate, @Nullable Function<? super LongSet, ? extends LongIterable> parentIds, @Nullable BiConsumer<V, ? super LongIterable> remove) {
    if (key != null) {
      // Example: key "cmir" stores the map under "issueCacheMap:cmir" and its token under
      // "issueCacheToken:cmir".
      mapKey = mapKey + ':' + key;
      tokenKey = tokenKey + ':' + key;
      versionKey = versionKey + ':' + key;
    }
    // A null token is replaced by the token key, so the stored token is never null and a
    // token-less cache stays valid between calls.
    token = StructureUtil.nnv(token, tokenKey);
    V cache = (V) context.getObject(mapKey);
    DataVersion cacheVersion = (DataVersion) context.getObject(versionKey);
    Object cacheToken = context.getObject(tokenKey);
    // Without a stored version the update is taken from the context's default, not relative to a
    // previous version.
    ItemVersionUpdate itemsUpdate = cacheVersion == null ? context.itemsUpdate() : context.itemsUpdate(cacheVersion);
    if (cache != null && cacheVersion != null && cacheToken != null && itemsUpdate.isEmpty() && cacheToken.equals(token)) {
      return cache;
    } else if (cache != null && cacheVersion != null && cacheToken != null && cacheToken.equals(token)) {
      // A full update means the affected items are not listed, so the cache is emptied but kept as
      // the same object.
      if (itemsUpdate.isFull())
        clear.accept(cache);
      else {
        Collection<ItemIdentity> items = itemsUpdate.getAffectedItems();
        // Only issue identities are collected; changes to other item types do not touch the cache.
        LongOpenHashSet issues = new LongOpenHashSet(items.size());
        for (ItemIdentity itemId : items) {
          if (CoreIdentities.isIssue(itemId)) {
            issues.add(itemId.getLongId());
          }
        }
        invalidate.accept(cache, issues);
        if (parentIds != null && remove != null) {
          LongIterable parents = parentIds.apply(issues);
          remove.accept(cache, parents);
        }
      }
    } else {
      // A missing cache, a missing version or a changed token leads to a new empty cache that
      // replaces the stored one.
      cache = create.get();
      context.putObject(mapKey, cache);
    }
    // The version and token are saved on every path except the unchanged reuse, so the next call
    // compares against this update's version.
    context.putObject(versionKey, itemsUpdate.getVersion());
    context.putObject(tokenKey, token);
    return cache;
  }

  /**
   * @param rowIds Row IDs, to check for issue rows
   * @param forest Used to get row values from, by IDs specified in {@code rowIds}
   * @param indexReader Used to call {@link IssueIndexReader#readIssues(LongSet, Query, StructureLuceneHelper)}
   * @param luceneHelper Used to call {@link IssueIndexReader#readIssues(LongSet, Query, StructureLuceneHelper)}
   * @param issueCache All values read from the index reader are merged into this map
   */
  public static <V> void readIssueFieldsFromIndex(@NotNull LongSizedIterable rowIds, @NotNull ItemForest forest, @NotNull IssueIndexReader<V> indexReader, @NotNull StructureLuceneHelper luceneHelper, @NotNull LongObjHppcOpenHashMap<V> issueCache, @Nullable Query query) {
    LongOpenHashSet issueSet = null;
    for (LongIterator it : rowIds) {
      StructureRow row = forest.getRow(it.value());
      // Rows that are not visible issues are skipped, and issues already in the cache are not read
      // again.
      if (!RowUtil.isVisibleIssue(row))
        continue;
      if (issueCache.containsKey(row.getItemId().getLongId()))
        continue;
      // The set is created only when the first uncached issue is found, so the index is not
      // queried when everything is cached.
      if (issueSet == null)
        issueSet = LongOpenHashSet.createForAdd(rowIds.size());
      issueSet.add(row.getItemId().getLongId());
    }
    if (issueSet != null) {
      indexReader.readIssues(issueSet, query, luceneHelper);
      indexReader.mergeValuesInto(issueCache);
    }
  }

  public static boolean isManualAdjustmentPossible(StructureGenerator.HandlingContext context) {
    // Only the driver's action context can allow manual adjustment; any other handling context
    // returns false.
    return context instanceof GeneratorDriver.ActionContext && ((GeneratorDriver.ActionContext)context).isManualAdjustmentPossible();
  }

  public static String getErrorMessageWithManualAdjustmentSuggestion(StructureGenerator.HandlingContext context, String key, Object... args) {
    String message = StructureUtil.getTextInCurrentUserLocale(key, args);
    if (isManualAdjustmentPossible(context))
      message = StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.suggest-adjustment", message);
    return message;
  }
}
