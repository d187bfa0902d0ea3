package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The assembled loader infos that may be used again (their providers read no context values), by
 * spec; cleared with the plug-in's caches, e.g. when the set of attribute providers changes.
 */
public class AttributeLoaderCache implements CachingComponent {
  /**
   * A concurrent map, so parallel loads can read and put without locking.
   */
  private final Map<AttributeSpec<?>, AttributeLoaderInfo<?>> myInfos = new ConcurrentHashMap<>();

  @Nullable
  @SuppressWarnings("unchecked")
  public <T> AttributeLoaderInfo<T> getIfPresent(@NotNull AttributeSpec<T> spec) {
    // The cast holds because put only pairs a spec with an info of the same type.
    return (AttributeLoaderInfo<T>) myInfos.get(spec);
  }

  public <T> void put(@NotNull AttributeSpec<T> spec, @NotNull AttributeLoaderInfo<T> info) {
    // A later put for the same spec replaces the earlier info.
    myInfos.put(spec, info);
  }

  @Override
  public void clearCaches() {
    myInfos.clear();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // the kept infos depend on no user
  }
}
