/*
 * Records a change to one gantt bar's spent-finish time, keeping the new and previous values so
 * the change can be undone. It dispatches to the visitor's progress case and describes itself with
 * a localized message naming the row.
 */
package com.almworks.structure.gantt.services.change;

import com.almworks.structure.gantt.RowDescriptionProvider;
import com.atlassian.jira.util.I18nHelper;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProgressChange extends GanttBarChange {
  private final LocalDateTime myNewSpentFinish;
  private final LocalDateTime myOldSpentFinish;

  public ProgressChange(long rowId, @NotNull ZoneId zoneId, @Nullable LocalDateTime newSpentFinish, LocalDateTime oldSpentFinish) {
    super(rowId, zoneId);
    myNewSpentFinish = newSpentFinish;
    myOldSpentFinish = oldSpentFinish;
  }

  @Nullable
  public LocalDateTime getNewSpentFinish() {
    return myNewSpentFinish;
  }

  @Nullable
  public LocalDateTime getOldSpentFinish() {
    return myOldSpentFinish;
  }

  @Override
  public <T> T accept(@NotNull GanttChangeVisitor<T> visitor) {
    return visitor.visitProgressChange(this);
  }

  @Override
  public ProgressChange inverse() {
    // Swapping old and new gives the undo, with the same row and zone: a change from 10:00 to
    // 12:00 inverts to one from 12:00 back to 10:00.
    return new ProgressChange(getRowId(), getZoneId(), myOldSpentFinish, myNewSpentFinish);
  }

  @Override
  public String getDescription(I18nHelper i18nHelper, RowDescriptionProvider rowDescriptionProvider) {
    String rowDesc = rowDescriptionProvider.getDescription(getRowId());
    return i18nHelper.getText("s.gantt.change.progress", rowDesc);
  }
}
