/*
 * Exposes memos by wrapping each numeric memo id as a memo item identity with CoreIdentities.memo,
 * and delegates single reads, bulk reads and update building to the generic field accessor
 * manager.
 */
package com.almworks.jira.structure.memo;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.memo.Memo;
import com.almworks.jira.structure.api.memo.MemoManager;
import com.almworks.jira.structure.api.memo.MemoUpdateBuilder;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemoManagerImpl implements MemoManager {
  private final GenericItemFieldAccessorManager myFieldAccessorManager;

  public MemoManagerImpl(GenericItemFieldAccessorManager fieldAccessorManager) {
    myFieldAccessorManager = fieldAccessorManager;
  }

  @Nullable
  @Override
  public Memo getMemo(long memoId) {
    return myFieldAccessorManager.getFieldAccessor(CoreIdentities.memo(memoId));
  }

  @NotNull
  @Override
  public List<? extends Memo> getMemos(@NotNull Collection<Long> memoIds) {
    // Ids are mapped in input order and duplicates are kept; what the accessor manager does with
    // missing or repeated ids decides the returned list.
    List<ItemIdentity> itemIds =
        memoIds.stream().map(CoreIdentities::memo).collect(Collectors.toList());
    return myFieldAccessorManager.getFieldAccessors(itemIds);
  }

  @NotNull
  @Override
  public MemoUpdateBuilder getUpdateBuilder(long memoId) {
    return myFieldAccessorManager.getFieldUpdateBuilder(CoreIdentities.memo(memoId));
  }
}
