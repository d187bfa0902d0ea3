package com.almworks.jira.structure.api2g.attribute;

import com.almworks.jira.structure.api.column.AttributeContext;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api2g.attribute.loader.CompositeAttributeLoader;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A provider of loaders registered in advance, one for each spec they load.
 */
public class SimpleAttributeProvider implements AttributeLoaderProvider {
  /**
   * A concurrent map lets loaders be registered and looked up from different threads. It rejects
   * null keys, so a loader's spec must not be null.
   */
  private final Map<AttributeSpec<?>, AttributeLoader<?>> myLoaders = new ConcurrentHashMap<AttributeSpec<?>, AttributeLoader<?>>();

  protected void registerLoader(@NotNull AttributeLoader<?> loader) {
    // A later loader for an equal spec replaces the earlier one.
    myLoaders.put(loader.getAttributeSpec(), loader);
  }

  /** Registers one loader for the spec, made of several that serve different item types. */
  @SafeVarargs
  protected final <T> void registerCompositeLoader(@NotNull AttributeSpec<T> spec, @NotNull AttributeLoader<T>... loaders) {
    myLoaders.put(spec, CompositeAttributeLoader.create(spec, Arrays.asList(loaders)));
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(AttributeSpec<?> spec, @NotNull AttributeContext context) {
    // The context is not read. Lookup goes by spec equality, so id, format and params must all
    // match a registered spec. Returns null when none does.
    return myLoaders.get(spec);
  }
}
