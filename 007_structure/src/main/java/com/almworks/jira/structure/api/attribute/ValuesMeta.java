package com.almworks.jira.structure.api.attribute;

import com.almworks.jira.structure.api.pull.DataVersion;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Facts about a loading of values: the versions of the forest and items they reflect, and errors met.
 */
public interface ValuesMeta {
  /**
   * These are the versions of the items and the forest that the loaded values reflect.
   */
  @NotNull
  DataVersion getItemsVersion();

  @NotNull
  DataVersion getForestVersion();

  /**
   * These are the sequences of the caches the values came from.
   */
  @NotNull
  DataVersion getItemCacheSequence();

  @NotNull
  DataVersion getForestCacheSequence();

  @NotNull
  Collection<AttributeErrorInfo> getLoadingErrors();
}
