/*
 * Base handler for drag-and-drop actions under a field-based grouper, generic in the group item
 * type G. The final reorderGroup refuses to move the empty or inapplicable group, or to place a
 * group after either of them. It then resolves the neighbours as G and hands them to an
 * overridable reorderGroup, which blocks by default. moveGroupedItem sorts the moved row into
 * issue, generic item or other. Dropping on the empty group means clearing the field. New unsaved
 * items are only validated. Existing issues go to the abstract moveIssue and generic items to
 * moveGenericItem, which blocks by default.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.generator.GeneratorUtil;
import com.almworks.jira.structure.generic.GenericItemFieldsUtil;
import com.almworks.structure.commons.util.EmptyEffect;
import com.atlassian.jira.issue.Issue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractFieldMover<G> implements ActionHandler.GrouperActionHandler {
  /**
   * Every subclass shares FieldGrouper.NOT_AN_ISSUE as the inapplicable group; the empty group is
   * supplied by the subclass.
   */
  @NotNull private final ItemIdentity myInapplicableGroup = FieldGrouper.NOT_AN_ISSUE;
  @NotNull private final ItemIdentity myEmptyGroup;
  /**
   * Used to load the G value from group and neighbour rows.
   */
  @NotNull private final Class<G> myGroupClass;

  protected AbstractFieldMover(@NotNull ItemIdentity emptyGroup, @NotNull Class<G> groupClass) {
    myEmptyGroup = emptyGroup;
    myGroupClass = groupClass;
  }

  @Override
  public final void reorderGroup(@NotNull StructureRow group, @NotNull StructurePosition from, @NotNull StructurePosition to, @NotNull StructureGenerator.HandlingContext context) {
    StructureRow afterRow = to.getAfter();
    StructureRow beforeRow = to.getBefore();
    // The empty and inapplicable groups hold fixed positions, so moving either of them is blocked.
    if (myEmptyGroup.equals(group.getItemId())) {
      context.block(GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.grouper.issuefield.block.invalid-order"));
      return;
    }
    if (myInapplicableGroup.equals(group.getItemId())) {
      context.block(GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.grouper.issuefield.block.invalid-order"));
      return;
    }
    // no group may be placed after the empty or the inapplicable group
    if (myEmptyGroup.equals(afterRow.getItemId())) {
      context.block(GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.grouper.issuefield.block.invalid-order"));
      return;
    }
    if (myInapplicableGroup.equals(afterRow.getItemId())) {
      context.block(GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.grouper.issuefield.block.invalid-order"));
      return;
    }
    // The dragged group row itself must load as a G value.
    G moved = group.getItem(myGroupClass);
    if (moved == null) {
      context.block(GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.grouper.issuefield.block.invalid-group"));
      return;
    }
    G after = afterRow.getItem(myGroupClass);
    G before = beforeRow.getItem(myGroupClass);
    // At least one new neighbour must be a G group; dropping between two rows that are not groups
    // is blocked.
    if (after == null && before == null) {
      context.block(GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.grouper.issuefield.block.invalid-group"));
      return;
    }

    // The neighbours at the old position are passed along as well and may be null.
    G fromAfter = from.getAfter().getItem(myGroupClass);
    G fromBefore = from.getBefore().getItem(myGroupClass);
    reorderGroup(group.getRowId(), moved, after, before, fromAfter, fromBefore, context);
  }

  /**
   * Subclasses override this to support reordering; by default every reorder is blocked.
   */
  protected void reorderGroup(long rowId, @NotNull G group, @Nullable G after, @Nullable G before, @Nullable G fromAfter, @Nullable G fromBefore, StructureGenerator.HandlingContext context) {
    context.block(GeneratorUtil.getErrorMessageWithManualAdjustmentSuggestion(context, "s.ext.gen.grouper.issuefield.block.reorder-not-supported"));
  }

  @Override
  public final void moveGroupedItem(@NotNull StructureRow moved, @Nullable StructureRow rowFrom, StructureRow rowTo, @NotNull StructureGenerator.HandlingContext context) {
    // An Issue is loaded only for issue identities and a GenericItem only for identities whose
    // fields support generic items, so at most one path below applies.
    Issue issue = CoreIdentities.isIssue(moved.getItemId()) ? moved.getItem(Issue.class) : null;
    GenericItem genericItem = GenericItemFieldsUtil.isFieldSupportingGenericItem(moved.getItemId()) ? moved.getItem(GenericItem.class) : null;
    if (issue == null && genericItem == null) {
      // other rows may only be moved into the inapplicable group
      if (rowTo != null && !myInapplicableGroup.equals(rowTo.getItemId())) {
        context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.move-non-issue"));
      }
      // When rowTo is null or is the inapplicable group, the row is left alone, with no block and
      // no effect.
      return;
    }
    // Issues and generic items cannot be dropped into the inapplicable group.
    if (rowTo != null && myInapplicableGroup.equals(rowTo.getItemId())) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.move-issue"));
      return;
    }
    // from is null when there is no source row or the source row is not a G group.
    G from = rowFrom == null ? null : rowFrom.getItem(myGroupClass);
    G to = null;
    boolean clear = false;
    // Dropping on the empty group sets clear and leaves to null, so subclasses see a request to
    // clear the field rather than a target value.
    if (rowTo != null && myEmptyGroup.equals(rowTo.getItemId())) {
      clear = true;
    } else {
      to = rowTo == null ? null : rowTo.getItem(myGroupClass);
    }
    if (issue != null) {
      // An issue without an id is not yet created. If to is null, validation is skipped and the
      // move is accepted with an EmptyEffect, so no field change is made here.
      if (issue.getId() == null) {
        if (to == null || validateCreate(issue, to, context)) {
          context.effect(EmptyEffect.INSTANCE, null);
        }
      } else {
        // An existing issue goes to the subclass along with the clear flag and both group values.
        moveIssue(moved.getRowId(), issue, clear, from, to, context);
      }
    } else {
      ItemIdentity itemId = moved.getItemId();
      // A new generic item is marked by the long id Long.MAX_VALUE, as isNewGenericItem shows.
      if (isNewGenericItem(itemId)) {
        if (to == null || validateCreate(genericItem, itemId, to, context)) {
          context.effect(EmptyEffect.INSTANCE, null);
        }
      } else {
        moveGenericItem(moved.getItemId(), genericItem, clear, from, to, context);
      }
    }
  }

  protected abstract void moveIssue(long rowId, @NotNull Issue issue, boolean clear, @Nullable G from, @Nullable G to, @NotNull StructureGenerator.HandlingContext context);

  /**
   * By default generic items cannot be moved between groups; subclasses override this to allow it.
   */
  protected void moveGenericItem(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem, boolean clear, @Nullable G from, @Nullable G to, @NotNull StructureGenerator.HandlingContext context) {
    context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.grouper.issuefield.block.move-non-issue"));
  }

  /**
   * Both validateCreate variants accept every creation by default; an override can block it
   * through the context and return false to skip the empty effect.
   */
  protected boolean validateCreate(@NotNull Issue issue, @NotNull G value, @NotNull StructureGenerator.HandlingContext context) {
    return true;
  }

  protected boolean validateCreate(@NotNull GenericItem item, @NotNull ItemIdentity itemId, @NotNull G value, @NotNull StructureGenerator.HandlingContext context) {
    return true;
  }

  private boolean isNewGenericItem(@NotNull ItemIdentity itemId) {
    return itemId.getLongId() == Long.MAX_VALUE;
  }
}
