/*
 * Adds child issue rows under each visible issue row, taking the children from an IntTreeIndex
 * cache or from the subclass on a cache miss and storing them for later calls. The change filter
 * is told of every parent that is extended and of every child that is emitted. When a validIssues
 * set is given, only parents in that set get children.
 */
package com.almworks.jira.structure.extension.generator.extender;

import com.almworks.integers.IntIterator;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.row.RowUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for extender functions which cache child issue ids per parent issue.
 */
public abstract class CachedIssueExtenderFunction implements StructureGenerator.Extender.ExtenderFunction {
  /**
   * Null means that every issue may be extended.
   */
  @Nullable
  private final LongSet myValidIssues;
  @NotNull
  private final IssueExtenderChangeFilter myFilter;
  @NotNull
  private final IntTreeIndex myCache;

  public CachedIssueExtenderFunction(@Nullable LongSet validIssues, @NotNull IssueExtenderChangeFilter filter,
    @NotNull IntTreeIndex cache) {
    myValidIssues = validIssues;
    myFilter = filter;
    myCache = cache;
  }

  @Override
  public boolean isApplicableTo(StructureRow row) {
    return RowUtil.isVisibleIssue(row);
  }

  @Override
  public void extend(@NotNull StructureRow row, @NotNull ItemForestBuilder builder) {
    long issueId = row.getItemId().getLongId();
    // The issue is recorded before the validity check, so parents outside the valid set are
    // recorded too.
    myFilter.recordIssue(issueId);
    if (myValidIssues == null || myValidIssues.contains(issueId)) {
      IntIterator cached = myCache.getChildren(issueId);
      // Null means no entry exists for this parent yet, so the subclass computes the children once
      // and later calls are served from the cache.
      if (cached != null) {
        for (IntIterator iterator : cached) {
          builder.nextRow(CoreIdentities.issue(iterator.value()));
          myFilter.recordChild(iterator.value());
        }
      } else {
        LongList children = getChildIssueIds(issueId);
        myCache.add(issueId, children);

        for (LongIterator iterator : children) {
          builder.nextRow(CoreIdentities.issue(iterator.value()));
          myFilter.recordChild(iterator.value());
        }
      }
    }
  }

  // returns the child issue ids for a given parent issue id
  @NotNull
  protected abstract LongList getChildIssueIds(long issueId);
}
