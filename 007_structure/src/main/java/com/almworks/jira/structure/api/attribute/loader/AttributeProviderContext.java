package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import org.jetbrains.annotations.Nullable;

/**
 * What a provider may know when it creates a loader.
 */
public interface AttributeProviderContext extends AttributeContext {
  /** True if the attribute's values depend only on the item (so a loader built on it can be an item loader). */
  boolean isItemAttribute(@Nullable AttributeSpec<?> attribute);

  /** The loader being created depends on this context, so it must not be reused for other loadings. */
  void mustNotCacheLoader();

  /** The structure whose forest is loaded (0 when none). */
  long getBaseStructureId();
}
