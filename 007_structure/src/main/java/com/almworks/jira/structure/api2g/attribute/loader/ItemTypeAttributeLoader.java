package com.almworks.jira.structure.api2g.attribute.loader;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.row.StructureRow;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A loader of values for rows whose items are of the given item types; rows of other item types get no value.
 */
public abstract class ItemTypeAttributeLoader<T> extends AbstractForestIndependentAttributeLoader<T> {
  private final Set<String> myItemTypes;

  public ItemTypeAttributeLoader(AttributeSpec<T> spec, String... itemTypes) {
    super(spec);
    // Duplicate types collapse. An empty list supports no item type.
    myItemTypes = new HashSet<String>(Arrays.asList(itemTypes));
  }

  @Override
  public boolean isEveryItemTypeSupported() {
    return false;
  }

  @Override
  public boolean isItemTypeSupported(String itemType) {
    return myItemTypes.contains(itemType);
  }

  public AttributeValue<T> loadValue(StructureRow row, AttributeLoader.Context context) {
    // Checked here as well, so a row of another type gets an undefined value even if the caller
    // skips isItemTypeSupported.
    if (!myItemTypes.contains(row.getItemId().getItemType()))
      return AttributeValue.undefined();
    return getItemValue(row, context);
  }

  protected abstract AttributeValue<T> getItemValue(@NotNull StructureRow row, @NotNull AttributeLoader.Context context);
}
