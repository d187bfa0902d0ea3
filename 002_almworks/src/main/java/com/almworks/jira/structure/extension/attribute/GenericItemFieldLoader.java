package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemClassAttributeLoader;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;

import java.util.Set;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads one structure field of memos and planning tasks: the item's value of the field, read through its field
 * accessor, passed through the formatter. An item without a value of the field gets an empty value.
 */
class GenericItemFieldLoader<T, A> extends ItemClassAttributeLoader<GenericItem, A> {
  private final GenericItemFieldAccessorManager myFieldAccessorManager;
  private final StructureField<T> myField;
  private final Set<AttributeContextDependency> myContextDependencies;
  private final BiFunction<T, ItemAttributeContext, A> myFormatter;

  GenericItemFieldLoader(AttributeSpec<A> spec, GenericItemFieldAccessorManager fieldAccessorManager, StructureField<T> field,
    Set<AttributeContextDependency> contextDependencies, BiFunction<T, ItemAttributeContext, A> formatter)
  {
    // Serves only memos and planning tasks. The field accessor is picked by the row's item type.
    super(spec, GenericItem.class, "com.almworks.jira.structure:type-memo", "com.almworks.jira.structure:type-planning-task");
    myFieldAccessorManager = fieldAccessorManager;
    myField = field;
    myContextDependencies = contextDependencies;
    myFormatter = formatter;
  }

  @Nullable
  @Override
  protected AttributeValue<A> getValue(@NotNull GenericItem item, @NotNull ItemAttributeContext context) {
    T value = myFieldAccessorManager.getFieldAccessor(context.getItemId().getItemType(), item).getFieldValue(myField);
    // A missing field value gives an empty value without calling the formatter, so formatters
    // never get null. A formatter that answers null also gives an empty value.
    return value == null ? AttributeValue.ofNullable(null) : AttributeValue.ofNullable(myFormatter.apply(value, context));
  }

  @Nullable
  @Override
  public Set<AttributeContextDependency> getContextDependencies() {
    // Set by the creator to match what the formatter reads from the context.
    return myContextDependencies;
  }
}
