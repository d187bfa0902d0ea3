package com.almworks.jira.structure.api2g.attribute.loader;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.util.La;

import org.jetbrains.annotations.NotNull;

/**
 * A loader that applies a function to the row's item of the given class (and item types).
 */
public class LaAttributeLoader<I, T> extends ItemClassAttributeLoader<I, T> {
  private final La<? super I, ? extends T> myFunction;

  public LaAttributeLoader(AttributeSpec<T> spec, Class<I> itemClass, La<? super I, ? extends T> function, String... itemTypes) {
    super(spec, itemClass, itemTypes);
    myFunction = function;
  }

  @Override
  protected AttributeValue<T> getValue(@NotNull I item, AttributeLoader.Context context) {
    // The function is called only with a non-null item of the loader's class. Its result is always
    // wrapped as a defined value.
    return AttributeValue.<T>of(myFunction.la(item));
  }
}
