package com.almworks.jira.structure.api2g.attribute.loader;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;

/**
 * Base of loaders that compute a row's value from its children's values. Serves every item type;
 * the value covers a whole subtree, so it should be cached.
 */
public abstract class AbstractAggregateLoader<T> extends AbstractAttributeLoader<T> implements AttributeLoader.Aggregate<T> {
  protected AbstractAggregateLoader(AttributeSpec<T> spec) {
    super(spec);
  }

  public boolean isEveryItemTypeSupported() {
    return true;
  }

  public boolean isItemTypeSupported(String itemType) {
    return true;
  }

  /**
   * Recomputing a value walks the whole subtree below the row, hence SHOULD rather than MAY.
   */
  public AttributeCachingStrategy getCachingStrategy() {
    return AttributeCachingStrategy.SHOULD;
  }
}
