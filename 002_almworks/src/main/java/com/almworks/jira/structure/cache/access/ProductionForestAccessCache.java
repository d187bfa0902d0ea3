/*
 * Works out which rows, issues and items a given user cannot see, and keeps earlier answers per
 * user. Row and issue requests go through a CachedMatcher backed by a VisibilityCache, which falls
 * back to an executor whose calls are counted as misses. For rows, filterRows resolves each row to
 * its item through RowManager, and getInvisibleItems then asks each item type to filter out what
 * the user cannot access. Forest requests skip the matcher and scan the forest's own rows. Both
 * visibility caches are shared by all callers and are emptied together by doClear, or per user key
 * by clear.
 */
package com.almworks.jira.structure.cache.access;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongMinusIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.cache.IssuePredicateCache;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.query.Query;

import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache which stores known bad items (which are invisible to a user) and bad rows in a forest.<br/>
 * Cached results are invalidated according to the updates reported by {@link ItemTracker}.
 */
public class ProductionForestAccessCache extends IssuePredicateCache<ProductionForestAccessCache.Stat>
    implements ForestAccessCache
{
    private static final Logger logger = LoggerFactory.getLogger(ProductionForestAccessCache.class);

    private final UserManager myUserManager;
    private final RowManager myRowManager;
    private final ExtensionService myExtensionService;
    private final StructureLuceneHelper myLuceneHelper;
    private final VisibilityCache myIssueVisibilityCache;
    private final VisibilityCache myRowVisibilityCache;
    /**
     * The row matcher's executor counts one miss and the number of rows it was handed, then
     * computes their visibility through filterRows.
     */
    private final CachedMatcher myRowsMatcher;
    private final CachedMatcher myIssueMatcher;

    public ProductionForestAccessCache(UserManager userManager, RowManager rowManager, ExtensionService extensionService,
        ItemTracker itemTracker, StructureLuceneHelper luceneHelper) {
        super(Stat.class);
        myUserManager = userManager;
        myRowManager = rowManager;
        myExtensionService = extensionService;
        myLuceneHelper = luceneHelper;
        // Both caches start with room for 1000 user keys and a concurrency level of 200. The row
        // cache also gets RowManager so that it can turn changed items into row ids.
        myIssueVisibilityCache = new VisibilityCache.ForIssues(itemTracker, 1000, 200);
        myRowVisibilityCache = new VisibilityCache.ForRows(itemTracker, rowManager, 1000, 200);
        myRowsMatcher = new CachedMatcher(myRowVisibilityCache, new CachedMatcher.FilterExecutor() {
            @Override
            public void executeFilter(@NotNull LongList elementsSorted, ApplicationUser user, boolean overrideSecurity,
                LongCollector collector)
            {
                myStats.count(Stat.ROW_FILTER_MISSES);
                myStats.count(Stat.ROW_FILTER_MISSED_ROWS, elementsSorted.size());
                filterRows(elementsSorted, user, overrideSecurity, collector);
            }
        });
        myIssueMatcher = new CachedMatcher(myIssueVisibilityCache, new JqlQueryExecutor(Stat.ISSUE_FILTER_MISSES,
            Stat.ISSUE_FILTER_MISSED_ISSUES));
    }


    @Override
    protected void doClear() {
        myIssueVisibilityCache.clear();
        myRowVisibilityCache.clear();
    }

    /**
     * A null key is ignored. In each cache only the entry stored under
     * PermissionsCache.getFilterCacheKey(userKey, false) is removed.
     */
    public void clear(String userKey) {
        if(userKey == null)
            return;
        myIssueVisibilityCache.clear(userKey);
        myRowVisibilityCache.clear(userKey);
    }

    @Override
    public void clearUserCaches(@NotNull ApplicationUser user) {
        clear(user.getKey());
    }

    public void clearUserCaches(@NotNull String userKey) {
        clear(userKey);
    }

    @NotNull
    public LongSet getInvisibleRows(LongIterable rows, String userKey)
        throws UserLookupException
    {
        return getInvisibleRows(rows, getUser(userKey));
    }

    @Override
    @NotNull
    public LongSet getInvisibleRows(LongIterable rows, ApplicationUser user) {
        // A null input or a sized empty one returns the shared empty set at once. Other iterables
        // are copied first and checked afterwards, because their size is not known up front.
        final LongSizedIterable sizedRows = rows instanceof LongSizedIterable ? (LongSizedIterable) rows : null;
        if (rows == null || sizedRows != null && sizedRows.isEmpty())
            return LongSet.EMPTY;
        maybeClear();
        WritableLongSet r = new LongOpenHashSet();
        // The rows are copied, sorted and deduplicated, so the matcher gets an ascending list with
        // each row once.
        LongArray rowsSorted = LongArray.copy(rows);
        if (rowsSorted.isEmpty()) return LongSet.EMPTY;
        rowsSorted.sortUnique();
        LongList correctRows = rowsSorted;
        // After sorting, negative ids come first. With assertions enabled this fails. Otherwise
        // they are cut off at the insertion point of 0. For example, with [-3, -1, 5, 7],
        // binarySearch(0) returns -3, k becomes 2, and only [5, 7] are checked; the negatives
        // never reach the result.
        if (rowsSorted.get(0) < 0) {
            assert false : "passed temporary rows to getInvisibleRows() - " + rowsSorted.get(0) + " (" + rowsSorted + ")";
            int k = rowsSorted.binarySearch(0);
            if (k < 0) k = -k - 1;
            correctRows = rowsSorted.subList(k, rowsSorted.size());
            if (correctRows.isEmpty()) return LongSet.EMPTY;
        }
        // The row total counts the whole sorted list, including any negative ids that were
        // dropped.
        myStats.count(Stat.ROW_FILTER_TOTAL_CALLS);
        myStats.count(Stat.ROW_FILTER_TOTAL_ROWS, rowsSorted.size());
        // Security is never overridden on this path, and invisible rows are gathered into r.
        myRowsMatcher.matchSorted(correctRows, user, false, r);
        return r;
    }

    @Override
    public void collectInvisibleIssues(LongIterable issues, ApplicationUser user, boolean overrideSecurity,
        LongCollector invisibleIssuesCollector)
    {
        // Issue checks go through the issue matcher, whose executor is the Lucene-backed
        // JqlQueryExecutor.
        collectInvisibleIssues0(issues, user, overrideSecurity, invisibleIssuesCollector, myIssueMatcher,
            Stat.ISSUE_FILTER_TOTAL_CALLS, Stat.ISSUE_FILTER_TOTAL_ISSUES, "filterInvisibleIssues");
    }

    public void collectInvisibleRows(ItemForest forest, String userKey, LongCollector invisibleRowsCollector)
        throws UserLookupException
    {
        final ApplicationUser user = getUser(userKey);
        collectInvisibleRows(forest, user, invisibleRowsCollector);
    }

    @Override
    public void collectInvisibleRows(ItemForest forest, ApplicationUser user, LongCollector invisibleRowsCollector) {
        maybeClear();
        // The row-to-item map for every forest row comes from forest.scanAllRows instead of
        // RowManager.scanRows. This path neither reads nor fills the row visibility cache.
        RowItemCollection ric = new RowItemCollection(forest.getForest().size());
        forest.scanAllRows(forest.getForest().getRows(), ric::test);
        collectInvisibleRows(forest.getForest().getRows().iterator(), ric, user, false, invisibleRowsCollector);
    }

    int stat(Stat stat) {
        return myStats.getStat(stat);
    }

    /**
     * RowManager fills ric with the item of each row it finds and puts the ids it cannot find into
     * missingRows. Missing rows are reported as invisible straight away and are taken out of the
     * iteration, so only mapped rows are looked up afterwards.
     */
    private void filterRows(LongList rowsSorted, ApplicationUser user, boolean overrideSecurity, LongCollector collector)
    {
        RowItemCollection ric = new RowItemCollection(rowsSorted.size());
        LongArray missingRows = new LongArray();
        myRowManager.scanRows(rowsSorted, true, missingRows, ric);
        LongIterator readout = rowsSorted.iterator();
        if(!missingRows.isEmpty()) {
            logger.warn("missing rows: " + missingRows);
            collector.addAll(missingRows);
            // missingRows is sorted and deduplicated so that the difference iterator walks it
            // alongside rowsSorted as two ascending sequences.
            missingRows.sortUnique();
            readout = new LongMinusIterator(readout, missingRows.iterator());
        }
        collectInvisibleRows(readout, ric, user, overrideSecurity, collector);
    }

    @Nullable
    private ApplicationUser getUser(String userKey) throws UserLookupException {
        ApplicationUser user = null;
        if (userKey != null) {
            user = myUserManager.getUserByKey(userKey);
            if (user == null) {
                throw new UserLookupException();
            }
        }
        return user;
    }

    /**
     * Item visibility is computed once for the whole batch, and then each row whose mapped item is
     * in the invisible set is emitted. Several rows that share one item therefore cost only one
     * check.
     */
    private void collectInvisibleRows(LongIterator rowsIterator, RowItemCollection ric, ApplicationUser user,
        boolean overrideSecurity, LongCollector collector)
    {
        ItemIdentitySet invisible = getInvisibleItems(ric.getItems(), user, overrideSecurity);
        while (rowsIterator.hasNext()) {
            final long row = rowsIterator.nextValue();
            ItemIdentity id = ric.getMapped(row);
            if (invisible.contains(id))
                collector.add(row);
        }
    }

    @Override
    public ItemIdentitySet getInvisibleItems(Set<ItemIdentity> items, ApplicationUser user) {
        ItemIdentitySet set = items instanceof ItemIdentitySet
            ? (ItemIdentitySet) items
            : new ItemIdentitySet(items);
        return getInvisibleItems(set, user, false);
    }

    @NotNull
    private ItemIdentitySet getInvisibleItems(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity) {
        ItemIdentitySet filtered = new ItemIdentitySet();
        ExtensionService.StructureItemTypes availableTypes = myExtensionService.getStructureItemTypes();
        for (String typeId : items.getItemTypes()) {
            StructureItemType itemType = availableTypes.getItemType(typeId);
            final ItemIdentitySet subset = items.copyAllOfType(typeId);
            if(itemType == null) {
                logger.warn("item type " + typeId + " is not available");
                filtered.addAll(subset);
                continue;
            }
            try {
                // A type without bulk support is wrapped, so every type is checked through the
                // same filterInaccessible call.
                BulkAccessCheckingItemType bulkChecker = itemType instanceof BulkAccessCheckingItemType
                    ? (BulkAccessCheckingItemType) itemType
                    : new Wrapper(itemType);
                bulkChecker.filterInaccessible(subset, user, overrideSecurity, filtered);
            } catch (Exception | LinkageError e) {
                logger.error("problem verifying items visibility by type " + typeId, e);
                filtered.addAll(subset);
            }
        }
        return filtered;
    }

    /**
     * This is the predicate fed to the row scans. It records the row-to-item mapping and the set
     * of distinct items, and it returns true for every row.
     */
    private class RowItemCollection implements Predicate<StructureRow> {
        final LongObjHppcOpenHashMap<ItemIdentity> myRowToItem;
        final ItemIdentitySet myItems = new ItemIdentitySet();
        public RowItemCollection(int capacity) {
            myRowToItem = new LongObjHppcOpenHashMap<>(capacity);
        }

        @Override
        public boolean test(StructureRow row) {
            ItemIdentity itemId = row.getItemId();
            // XXX: this should really NOT happen
            if (CoreIdentities.isLoopMarker(itemId)) {
                itemId = myRowManager.getRow(itemId.getLongId()).getItemId();
            }
            myRowToItem.put(row.getRowId(), itemId);
            myItems.add(itemId);
            return true;
        }

        public ItemIdentitySet getItems() {
            // The set is made immutable only when it is read, so all scanning has to finish before
            // getItems is called.
            myItems.makeImmutable();
            return myItems;
        }

        public ItemIdentity getMapped(long row) {
            return myRowToItem.get(row);
        }
    }

    /**
     * These are counter keys. The TOTAL values count requests and their ids. MISSES and MISSED
     * values count executor calls and the ids those calls received.
     */
    public enum Stat {
        ROW_FILTER_MISSES,
        ROW_FILTER_MISSED_ROWS,
        ROW_FILTER_TOTAL_CALLS,
        ROW_FILTER_TOTAL_ROWS,
        ISSUE_FILTER_MISSES,
        ISSUE_FILTER_MISSED_ISSUES,
        ISSUE_FILTER_TOTAL_CALLS,
        ISSUE_FILTER_TOTAL_ISSUES
    }

    /**
     * Adapts a type that checks items one at a time. An item that accessItem cannot load is always
     * inaccessible, even with overrideSecurity. Otherwise overrideSecurity skips the isVisible
     * call.
     */
    public static class Wrapper implements BulkAccessCheckingItemType {
        private final StructureItemType myItemType;

        public Wrapper(StructureItemType itemType) {
            myItemType = itemType;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity,
            ItemIdentitySet inaccessibleCollector)
        {
            for (ItemIdentity id : items) {
                Object item = myItemType.accessItem(id);
                if (item == null || !(overrideSecurity || myItemType.isVisible(item, user))) {
                    inaccessibleCollector.add(id);
                }
            }
        }
    }

    /**
     * JQL Query executor used to check the visibility of issues if cache misses.
     */
    private class JqlQueryExecutor extends IssuePredicateCache<ProductionForestAccessCache.Stat>.IssueFilterExecutor {
        public JqlQueryExecutor(Stat missesStat, Stat missedIssuesStat) {
            super(missesStat, missedIssuesStat);
        }

        /**
         * Passes the query from getQuery, which is null here, to
         * StructureLuceneHelper.matchIssuesSorted together with the caller's user and override
         * flag.
         */
        @Override
        protected void executeFilter0(@NotNull LongList elementsSorted, ApplicationUser user, boolean overrideSecurity, LongCollector collector)
            throws SearchException
        {
            myLuceneHelper.matchIssuesSorted(elementsSorted, getQuery(), false, user, overrideSecurity, collector);
        }

        protected Query getQuery() {
            return null;
        }
    }
}
