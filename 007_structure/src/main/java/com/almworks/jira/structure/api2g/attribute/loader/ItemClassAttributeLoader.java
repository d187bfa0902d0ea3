package com.almworks.jira.structure.api2g.attribute.loader;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.row.StructureRow;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Loads a value from the row's item, for rows whose item is of the given item types and resolves to
 * an object of the given class; other rows get an undefined value.
 */
public abstract class ItemClassAttributeLoader<I, T> extends AbstractForestIndependentAttributeLoader<T> {
  private final Class<I> myItemClass;
  private final Set<String> myItemTypes;

  public ItemClassAttributeLoader(AttributeSpec<T> spec, Class<I> itemClass, String... itemTypes) {
    super(spec);
    myItemClass = itemClass;
    // Duplicate types collapse. An empty list supports no item type at all.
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
    // Item types are not checked here. A row whose item does not resolve to the class gives null
    // and so an undefined value.
    I item = row.getItem(myItemClass);
    if (item == null)
      return AttributeValue.undefined();
    return getValue(item, context);
  }

  protected abstract AttributeValue<T> getValue(@NotNull I item, AttributeLoader.Context context);
}
