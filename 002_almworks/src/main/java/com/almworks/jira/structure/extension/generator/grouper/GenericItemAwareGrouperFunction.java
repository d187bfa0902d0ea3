package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.forest.item.ItemListBuilder;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups the rows of generic items (memos, planning tasks...) by the value of the item's structure field, read
 * through the item's field accessor; every other row goes to the wrapped issue function. The field's value becomes
 * groups through the given conversion, or else through the field type's extended value (an item identity or a
 * collection of them).
 */
class GenericItemAwareGrouperFunction<T> implements StructureGenerator.Grouper.GrouperFunction {
  private final AbstractIssueFunction<?> myIssueFunction;
  private final StructureField<T> myStructureField;
  private final GenericItemFieldAccessorManager myAccessorManager;
  /**
   * When null, groups come from the field type's extended value.
   */
  @Nullable private final Function<T, Set<ItemIdentity>> myConversion;

  GenericItemAwareGrouperFunction(AbstractIssueFunction<?> issueFunction, StructureField<T> structureField,
    GenericItemFieldAccessorManager accessorManager)
  {
    this(issueFunction, structureField, accessorManager, null);
  }

  GenericItemAwareGrouperFunction(AbstractIssueFunction<?> issueFunction, StructureField<T> structureField,
    GenericItemFieldAccessorManager accessorManager, @Nullable Function<T, Set<ItemIdentity>> conversion)
  {
    myIssueFunction = issueFunction;
    myStructureField = structureField;
    myAccessorManager = accessorManager;
    myConversion = conversion;
  }

  @Override
  public Set<ItemIdentity> getGroups(@NotNull StructureRow row) {
    // Rows that are not generic items are wholly the wrapped issue function's job.
    GenericItem item = row.getItem(GenericItem.class);
    if (item == null) {
      return myIssueFunction.getGroups(row);
    }
    // Generic item rows are also recorded with the issue function, and their groups pass through
    // its unavailable-group filter.
    myIssueFunction.recordItem(row);
    return myIssueFunction.filterUnavailableGroups(getItemGroups(row.getItemId(), item));
  }

  @Nullable
  private Set<ItemIdentity> getItemGroups(ItemIdentity itemId, GenericItem item) {
    T value = myAccessorManager.getFieldAccessor(itemId.getItemType(), item).getFieldValue(myStructureField);
    // A field without a value gives null groups.
    if (value == null) {
      return null;
    }
    if (myConversion != null) {
      return myConversion.apply(value);
    }
    // The default time zone is supplied lazily, only for types whose extended value needs one.
    Object extendedValue = myStructureField.getType().getExtendedValue(value, TimeZone::getDefault);
    if (extendedValue instanceof ItemIdentity) {
      return Collections.singleton((ItemIdentity) extendedValue);
    }
    if (extendedValue instanceof Collection) {
      // Elements that are not item identities are dropped. A collection with none of them gives an
      // empty set.
      return ((Collection<?>) extendedValue).stream()
        .map(v -> v instanceof ItemIdentity ? (ItemIdentity) v : null)
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
    }
    // Any other extended value gives no groups.
    return null;
  }

  @Override
  public boolean isExclusiveGroup(@NotNull ItemIdentity group) {
    return myIssueFunction.isExclusiveGroup(group);
  }

  @Override
  public void createGroupRows(Set<ItemIdentity> groups, @NotNull ItemListBuilder builder) {
    myIssueFunction.createGroupRows(groups, builder);
  }
}
