/*
 * Computes a forest-independent attribute from the value of one other attribute, which it declares
 * as its only dependency. Subclasses supply getValue and may add a trail item through
 * getItemTrail, while loadValue and getAttributeDependencies are final.
 */
package com.almworks.jira.structure.api2g.attribute.loader;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.row.StructureRow;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DerivedAttributeLoader<T, D> extends AbstractForestIndependentAttributeLoader<T> {
  protected final AttributeSpec<? extends D> myDependency;

  protected DerivedAttributeLoader(AttributeSpec<T> spec, AttributeSpec<? extends D> dependency) {
    super(spec);
    myDependency = dependency;
  }

  @Override
  public final Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    return Collections.singleton(myDependency);
  }

  @Override
  @NotNull
  public final AttributeValue<T> loadValue(StructureRow row, @NotNull AttributeLoader.Context context) {
    // Error and undefined in the dependency pass straight through without calling getValue, but a
    // defined null value still reaches getValue.
    AttributeValue<? extends D> dependentResult = context.getAttributeValue(myDependency);
    if (dependentResult.isError())
      return AttributeValue.error();
    if (!dependentResult.isDefined())
      return AttributeValue.undefined();
    D dependentValue = dependentResult.getValue();
    T value = getValue(dependentValue, context);
    // The result inherits the dependency's trail, and a non-null item from getItemTrail is added
    // to that trail.
    AttributeValue<T> result = AttributeValue.derived(value, dependentResult);
    if (dependentValue != null) {
      ItemIdentity trail = getItemTrail(dependentValue);
      if (trail != null)
        result = result.withTrail(trail);
    }
    return result;
  }

  /**
   * By default no trail item is added.
   */
  protected ItemIdentity getItemTrail(@NotNull D value) {
    return null;
  }

  /**
   * Calculates the new value based on the dependency's value and the current context.
   *
   * @param dependentValue result of the dependant attribute
   * @param context the context for attribute loading
   * @return new value for the attribute
   */
  protected abstract T getValue(@Nullable D dependentValue, AttributeLoader.Context context);
}
