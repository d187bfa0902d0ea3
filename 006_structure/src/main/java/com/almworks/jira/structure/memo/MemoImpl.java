/*
 * Presents a memo stored as a generic item through the Memo interface. Each getter takes the
 * matching field from KnownStructureFields and decodes it with MemoUtil.getFieldValue. As a result
 * every call re-reads and re-deserializes whatever the item holds at that moment; nothing is
 * cached here.
 */
package com.almworks.jira.structure.memo;

import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.memo.Memo;
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields;
import com.atlassian.jira.user.ApplicationUser;

import java.time.LocalDate;

import org.jetbrains.annotations.Nullable;

public class MemoImpl implements Memo {
  private final GenericItem myMemoItem;
  private final KnownStructureFields myKnownStructureFields;

  public MemoImpl(GenericItem memoItem, KnownStructureFields knownStructureFields) {
    myMemoItem = memoItem;
    myKnownStructureFields = knownStructureFields;
  }

  @Nullable
  @Override
  public String getSummary() {
    return MemoUtil.getFieldValue(myMemoItem, myKnownStructureFields.getSummaryField());
  }

  @Nullable
  @Override
  public String getDescription() {
    return MemoUtil.getFieldValue(myMemoItem, myKnownStructureFields.getDescriptionField());
  }

  @Nullable
  @Override
  public ApplicationUser getAssignee() {
    // A stored value that is absent or not a string reaches the field type's deserializeValue as
    // null, so the result for it is up to that type.
    return MemoUtil.getFieldValue(myMemoItem, myKnownStructureFields.getAssigneeField());
  }

  @Nullable
  @Override
  public LocalDate getDueDate() {
    return MemoUtil.getFieldValue(myMemoItem, myKnownStructureFields.getDueDateField());
  }

  @Nullable
  @Override
  public Long getOriginalEstimate() {
    // The three time getters read their values the same way; their unit is whatever the estimate
    // and time-spent field types deserialize to.
    return MemoUtil.getFieldValue(myMemoItem, myKnownStructureFields.getOriginalEstimateField());
  }

  @Nullable
  @Override
  public Long getRemainingEstimate() {
    return MemoUtil.getFieldValue(myMemoItem, myKnownStructureFields.getRemainingEstimateField());
  }

  @Nullable
  @Override
  public Long getTimeSpent() {
    return MemoUtil.getFieldValue(myMemoItem, myKnownStructureFields.getTimeSpentField());
  }
}
