/*
 * Assigns each visible issue row to group item identities and then writes the group rows in a
 * fixed order. setContext must run first: it binds the per-context issue cache, may preload values
 * from the Lucene index, and sets up a shared item-availability checker. getGroups(row) reads a
 * value from that cache or from the Issue, and the subclass maps the value to identities.
 * Identities that do not resolve are dropped, and an empty result becomes the empty group.
 * createGroupRows puts regular groups first, then the empty group, then the inapplicable group.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemListBuilder;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.jira.structure.forest.gfs.GrouperDriver;
import com.almworks.jira.structure.row.RowUtil;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.almworks.structure.commons.lucene.reader.IssueIndexReader;
import com.atlassian.jira.issue.Issue;
import com.atlassian.query.Query;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractIssueFunction<V> extends BasicItemChangeFilter implements StructureGenerator.Grouper.GrouperFunction {
    /**
     * Key for the checker in the context's temp objects, so every function using the same context
     * shares one set of resolution results.
     */
    private static final String ITEM_AVAILABLE_CHECKER_KEY = "itemAvailableChecker";

    protected final Set<ItemIdentity> myInapplicableGroup;
    protected final Set<ItemIdentity> myEmptyGroup;

    protected final IssueIndexReader<V> myReader;
    protected LongObjHppcOpenHashMap<V> myCache;

    private final ItemResolver myItemResolver;

    /**
     * Remembers each identity's resolution result in one of two sets, so a given identity is
     * resolved at most once per checker, whether it resolves or not.
     */
    private class ItemAvailableChecker {
        ItemIdentitySet availableItems = new ItemIdentitySet();
        ItemIdentitySet unavailableItems = new ItemIdentitySet();

        boolean isItemAvailable(ItemIdentity groupIdentity) {
            if (availableItems.contains(groupIdentity)) {
                return true;
            }

            if (unavailableItems.contains(groupIdentity)) {
                return false;
            }

            Object item = myItemResolver.resolveItem(groupIdentity, Object.class);
            if (item != null) {
                availableItems.add(groupIdentity);
                return true;
            } else {
                unavailableItems.add(groupIdentity);
                return false;
            }
        }
    }

    private ItemAvailableChecker myItemAvailableChecker;

    protected AbstractIssueFunction(@Nullable ItemResolver itemResolver, @NotNull ItemIdentity inapplicableGroup,
            @NotNull ItemIdentity emptyGroup, @Nullable IssueIndexReader<V> reader) {
        super(new LongOpenHashSet(), new HashSet<>());
        // Singleton instances are kept so filterUnavailableGroups can recognise them by reference
        // and createGroupRows can pull them out with removeAll.
        myInapplicableGroup = Collections.singleton(inapplicableGroup);
        myEmptyGroup = Collections.singleton(emptyGroup);
        myReader = reader;
        myItemResolver = itemResolver;
    }

    protected AbstractIssueFunction(@Nullable ItemResolver itemResolver, @NotNull ItemIdentity emptyGroup,
            @Nullable IssueIndexReader<V> reader)
    {
        this(itemResolver, FieldGrouper.NOT_AN_ISSUE, emptyGroup, reader);
    }

    /**
     * Both null and an empty set end up as myEmptyGroup through filterUnavailableGroups.
     */
    @Nullable("null means empty group, just like empty set")
    protected abstract Set<ItemIdentity> getGroups(@NotNull V value);

    @Override
    public final Set<ItemIdentity> getGroups(@NotNull StructureRow row) {
        if (RowUtil.isVisibleIssue(row)) {
            recordItem(row);
            long id = row.getItemId().getLongId();
            V value = getValueFromCache(id);
            // A cache key holding null means a value was loaded for this issue and was absent, so
            // the row goes to the empty group without calling getValue.
            if (value == null) {
                if (myCache.containsKey(id)) {
                    return myEmptyGroup;
                }
                // A null here means the row has no Issue, so the row counts as inapplicable;
                // nothing is cached and the lookup repeats on the next call.
                value = getValue(row);
                if (value == null) {
                    return myInapplicableGroup;
                }
                myCache.put(id, value);
            }
            return filterUnavailableGroups(getGroups(value));
        } else {
            return myInapplicableGroup;
        }
    }

    @Nullable
    protected V getValueFromCache(long id) {
        return myCache.get(id);
    }


    @Nullable("null for inapplicable group")
    protected V getValue(@NotNull StructureRow row) {
        Issue issue = row.getItem(Issue.class);
        return issue == null ? null : getValue(issue);
    }

    @NotNull
    protected abstract V getValue(@NotNull Issue issue);

    @Override
    public final void createGroupRows(Set<ItemIdentity> groups, @NotNull ItemListBuilder builder) {
        // Works on an ordered copy so the caller's set is untouched and the leftover groups keep
        // their incoming order.
        groups = new LinkedHashSet<>(groups);
        boolean hasEmpty = groups.removeAll(myEmptyGroup);
        boolean hasInapplicable = groups.removeAll(myInapplicableGroup);
        List<ItemIdentity> sorted = sortRegularGroups(groups);
        for (ItemIdentity itemIdentity : sorted) {
            recordItem(itemIdentity);
            builder.nextRow(itemIdentity);
        }

        // Groups the subclass sort left out still get rows, after the sorted ones; for example,
        // groups {A,B,C} sorted to [C,A] produce rows C, A, B.
        Set<ItemIdentity> tail = new LinkedHashSet<>(groups);
        tail.removeAll(sorted);
        for (ItemIdentity itemIdentity : tail) {
            recordItem(itemIdentity);
            builder.nextRow(itemIdentity);
        }

        // The empty and inapplicable groups always come last and are not passed to recordItem.
        if (hasEmpty) {
            builder.nextRow(myEmptyGroup.iterator().next());
        }
        if (hasInapplicable) {
            builder.nextRow(myInapplicableGroup.iterator().next());
        }
    }

    protected abstract List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups);

    public void setContext(StructureGenerator.GenerationContext context, StructureLuceneHelper luceneHelper) {
        setContext(context, luceneHelper, null);
    }

    public void setContext(StructureGenerator.GenerationContext context, StructureLuceneHelper luceneHelper,
            @Nullable Query filterQueryToUseForLuceneSearch)
    {
        myCache = GeneratorUtil.getIssueCache(context, null, null);
        if (myItemResolver != null) {
            myItemAvailableChecker = getItemAvailabilityChecker(context);
        }
        // A grouping-level preload marks the context, so later calls on it skip loading; a preload
        // of the forest roots sets no mark and runs again each call.
        Boolean preloaded = (Boolean) context.getTempObject("preloaded");
        if (preloaded != null && preloaded) {
            return;
        }
        LongSizedIterable groupingLevel = GrouperDriver.getGroupingLevel(context);
        boolean isLevelPreload = groupingLevel != null;

        ItemForest forest = context.previewForest();

        // Preloads the current grouping level if there is one, otherwise the roots of the preview
        // forest.
        preloadGroups(isLevelPreload ? groupingLevel : forest.getForest().getRoots(),
                forest, luceneHelper, filterQueryToUseForLuceneSearch);
        if (isLevelPreload) {
            context.putTempObject("preloaded", true);
        }
    }


    protected void preloadGroups(@NotNull LongSizedIterable nodes, @NotNull ItemForest forest,
            StructureLuceneHelper luceneHelper, @Nullable Query filterQueryToUseForLuceneSearch)
    {
        // With no reader or helper nothing is preloaded, and values are computed row by row
        // through getValue.
        if (myReader != null && luceneHelper != null) {
            GeneratorUtil.readIssueFieldsFromIndex(nodes, forest, myReader, luceneHelper, myCache, filterQueryToUseForLuceneSearch);
        }
    }


    public Set<ItemIdentity> filterUnavailableGroups(Set<ItemIdentity> groups) {
        // The shared empty and inapplicable singletons pass through unchanged.
        if (!(groups != myEmptyGroup && groups != myInapplicableGroup)) {
            return groups;
        }

        if (groups != null && !groups.isEmpty() && myItemAvailableChecker != null) {
            // Copies the set only when the first unavailable group shows up. For example, {A,B,C}
            // with B unresolvable becomes the copy {A,C}, and a set where all groups resolve is
            // returned as is.
            ItemIdentitySet availableItems = null;
            for (ItemIdentity groupIdentity : groups) {
                if (!myItemAvailableChecker.isItemAvailable(groupIdentity)) {
                    if (availableItems == null) {
                        availableItems = new ItemIdentitySet();
                        availableItems.addAll(groups);
                    }
                    availableItems.remove(groupIdentity);
                }
            }
            if (availableItems != null) {
                groups = availableItems;
            }
        }

        // If every group was removed, or the subclass returned null, the row falls into the empty
        // group.
        if (groups == null || groups.isEmpty()) {
            groups = myEmptyGroup;
        }

        return groups;
    }

    private AbstractIssueFunction<V>.ItemAvailableChecker getItemAvailabilityChecker(StructureGenerator.GenerationContext context) {
        // The checker is an inner instance, so a shared checker resolves with the resolver of the
        // function that first created it in this context.
        AbstractIssueFunction<V>.ItemAvailableChecker checker =
                (AbstractIssueFunction<V>.ItemAvailableChecker) context.getTempObject(ITEM_AVAILABLE_CHECKER_KEY);
        if (checker == null) {
            checker = new ItemAvailableChecker();
            context.putTempObject(ITEM_AVAILABLE_CHECKER_KEY, checker);
        }

        return checker;
    }
}
