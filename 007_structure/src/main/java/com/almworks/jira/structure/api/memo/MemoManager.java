package com.almworks.jira.structure.api.memo;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and changes memos.
 */
public interface MemoManager {
  /**
   * @return the memo, or null if there is none with this id (or it is not accessible)
   */
  @Nullable
  Memo getMemo(long memoId);

  @NotNull
  List<? extends Memo> getMemos(@NotNull Collection<Long> memoIds);

  /**
   * Nothing is written until update() is called on the returned builder; each setter only records
   * a change.
   */
  @NotNull
  MemoUpdateBuilder getUpdateBuilder(long memoId);
}
