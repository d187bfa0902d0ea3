package com.almworks.jira.structure.api2g.attribute.loader;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;

/**
 * Base of loaders whose value for a row does not depend on the row's place in the forest. Serves every
 * item type and may be cached, unless a subclass says otherwise.
 */
public abstract class AbstractForestIndependentAttributeLoader<T> extends AbstractAttributeLoader<T>
  implements AttributeLoader.ForestIndependent<T>
{
  protected AbstractForestIndependentAttributeLoader(AttributeSpec<T> spec) {
    super(spec);
  }

  public boolean isEveryItemTypeSupported() {
    return true;
  }

  public boolean isItemTypeSupported(String itemType) {
    return true;
  }

  /**
   * Subclasses that narrow the item types still keep MAY unless they override this method.
   */
  public AttributeCachingStrategy getCachingStrategy() {
    return AttributeCachingStrategy.MAY;
  }
}
