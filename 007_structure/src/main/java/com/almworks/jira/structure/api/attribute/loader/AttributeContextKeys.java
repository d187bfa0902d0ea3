package com.almworks.jira.structure.api.attribute.loader;

/**
 * Keys of objects that the attribute service puts into the context for loaders (see AttributeContext.getObject).
 */
public class AttributeContextKeys {
  /**
   * Keys for AttributeContext.getObject that hold the loading's data.
   */
  public static class AttributeData {
    /** The item forest whose values are loaded. */
    public static final String ITEM_FOREST = "attribute.itemForest";
  }
}
