package com.almworks.jira.structure.extension.generator.extender;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.generator.ItemChangeFilter;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells whether changed items can change what the issue extenders of a generation added: a change of an issue they
 * extended (its children may differ now) or of a child they added (it may have moved or gone), and a change of an
 * issue in the project scope whose parent, as an extender finds parents, was extended (it may be a new child). For
 * extenders that follow issue links, a changed issue link counts too. One filter serves all the issue extenders of
 * a generation: it is kept in the generation context.
 */
public class IssueExtenderChangeFilter implements ItemChangeFilter {
  /**
   * All issue extenders of a generation find the one shared filter in the context under this key.
   */
  private static final String CONTEXT_KEY = IssueExtenderChangeFilter.class.getName();

  private final LongOpenHashSet myIssues = new LongOpenHashSet();
  private final LongOpenHashSet myChildren = new LongOpenHashSet();
  /**
   * Copy-on-write, so accept can go over the functions outside the lock while getOrCreate adds
   * another extender's function.
   */
  private final List<Function<? super LongSizedIterable, ? extends LongIterable>> myParentFunctions = new CopyOnWriteArrayList<>();
  @Nullable
  private final ProjectScopeCache myScopeCache;
  /**
   * Written outside the lock by getOrCreate. Once any link-based extender registers, it stays true
   * for the generation.
   */
  private volatile boolean myLinkChangesCount;

  private IssueExtenderChangeFilter(@Nullable ProjectScopeCache scopeCache) {
    myScopeCache = scopeCache;
  }

  /**
   * The generation's filter (made and added to the context on first use), now also finding parents with the given
   * function; {@code linkBased}: the extender follows issue links, so that a changed link counts.
   */
  @NotNull
  public static IssueExtenderChangeFilter getOrCreate(@NotNull StructureGenerator.GenerationContext context, boolean linkBased,
    @NotNull Function<? super LongSizedIterable, ? extends LongIterable> getParentIssues, @Nullable ProjectScopeCache scopeCache)
  {
    IssueExtenderChangeFilter filter = context.getTempObject(CONTEXT_KEY);
    if (filter == null) {
      filter = new IssueExtenderChangeFilter(scopeCache);
      context.putTempObject(CONTEXT_KEY, filter);
      context.addItemChangeFilter(filter);
    }
    filter.myParentFunctions.add(getParentIssues);
    if (linkBased) {
      filter.myLinkChangesCount = true;
    }
    return filter;
  }

  /** An issue that an extender extended. */
  public synchronized void recordIssue(long issueId) {
    myIssues.add(issueId);
  }

  /** An issue that an extender added as a child. */
  public synchronized void recordChild(long issueId) {
    myChildren.add(issueId);
  }

  @Override
  public boolean accept(@NotNull Iterable<ItemIdentity> itemIds, @NotNull StructureGenerator.ItemChangeFilterContext context) {
    // The changed issues are gathered under the lock. The parent functions, which may be bulk
    // lookups, are then applied outside it. The lock is taken again only to check their results.
    LongArray inScope = new LongArray();
    synchronized (this) {
      for (ItemIdentity itemId : itemIds) {
        // For link-based extenders, any changed issue link is enough, whatever issues it joins.
        if (myLinkChangesCount && CoreItemTypes.ISSUE_LINK.equals(itemId.getItemType())) {
          return true;
        }
        if (CoreIdentities.isIssue(itemId)) {
          long issueId = itemId.getLongId();
          if (myIssues.contains(issueId) || myChildren.contains(issueId)) {
            return true;
          }
          // Without a scope cache, every changed issue counts as possibly in scope.
          if (myScopeCache == null || myScopeCache.isIssueInScope(issueId)) {
            inScope.add(issueId);
          }
        }
      }
    }
    // No changed issue in scope means no parent lookup is needed, so the later lookups are
    // skipped.
    if (inScope.isEmpty()) {
      return false;
    }
    for (Function<? super LongSizedIterable, ? extends LongIterable> parents : myParentFunctions) {
      LongIterable parentIds = parents.apply(inScope);
      synchronized (this) {
        for (com.almworks.integers.LongIterator it : parentIds) {
          if (myIssues.contains(it.value())) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
