/*
 * Wraps an issue-based grouper function so that memo rows can be grouped as well. For a memo row,
 * the groups come from the value of one structure field stored in the memo; every other row is
 * delegated unchanged to the wrapped function. Memo groups still pass through the wrapped
 * function's recordItem and availability filter. Exclusivity checks and group-row creation are
 * always delegated, so memos and other rows share one set of group rows.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.forest.item.ItemListBuilder;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.memo.MemoUtil;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

class MemoAwareGrouperFunction<T> implements StructureGenerator.Grouper.GrouperFunction {
  private final AbstractIssueFunction<?> myAbstractIssueFunction;
  private final StructureField<T> myStructureField;

  MemoAwareGrouperFunction(AbstractIssueFunction<?> abstractIssueFunction, StructureField<T> structureField) {
    myAbstractIssueFunction = abstractIssueFunction;
    myStructureField = structureField;
  }

  @Override
  public Set<ItemIdentity> getGroups(@NotNull StructureRow row) {
    if (CoreIdentities.isMemo(row.getItemId())) {
      // The row is recorded with the wrapped function before its groups are computed and filtered.
      myAbstractIssueFunction.recordItem(row);
      return myAbstractIssueFunction.filterUnavailableGroups(getMemoGroups(row.getItem(GenericItem.class)));
    }
    return myAbstractIssueFunction.getGroups(row);
  }

  public Set<ItemIdentity> getMemoGroups(GenericItem memo) {
    T value = MemoUtil.getFieldValue(memo, myStructureField);
    // The stored field value is converted to its extended form using the JVM default time zone,
    // which is supplied lazily.
    Object extendedValue = myStructureField.getType().getExtendedValue(value, TimeZone::getDefault);
    if (extendedValue instanceof ItemIdentity) {
      return Collections.singleton((ItemIdentity) extendedValue);
    }

    if (extendedValue instanceof Collection) {
      // Elements that are not item identities are dropped, so [A, "text", B] yields {A, B};
      // duplicates collapse in the set.
      return ((Collection<?>)extendedValue).stream()
        .map(v -> v instanceof ItemIdentity ? (ItemIdentity)v : null)
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
    }
    // Any other extended value, including null, gives null groups, which are passed as-is to
    // filterUnavailableGroups.
    return null;
  }

  @Override
  public boolean isExclusiveGroup(@NotNull ItemIdentity group) {
    return myAbstractIssueFunction.isExclusiveGroup(group);
  }

  @Override
  public void createGroupRows(Set<ItemIdentity> groups, @NotNull ItemListBuilder builder) {
    myAbstractIssueFunction.createGroupRows(groups, builder);
  }
}
