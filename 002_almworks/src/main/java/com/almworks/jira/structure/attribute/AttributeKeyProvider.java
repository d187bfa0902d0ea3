package com.almworks.jira.structure.attribute;

import org.jetbrains.annotations.NotNull;

/**
 * Maps loader info to the key its attribute values are stored under.
 */
public interface AttributeKeyProvider {
  /**
   * Returns key of attribute provided by loader
   * @param loaderInfo info of loader
   */
  @NotNull
  <T> AttributeKey<T> getAttributeKey(AttributeLoaderInfo<T> loaderInfo);
}
