package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.composition.CompositeAttributeLoader;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A provider of loaders registered in advance, one for each spec they load; asked for a registered attribute in
 * another format, it gives the registered loader (the caller converts the values).
 */
public class SimpleAttributeProvider implements AttributeLoaderProvider {
  /**
   * A concurrent map, so lookups may run while loaders are being registered.
   */
  private final Map<AttributeSpec<?>, AttributeLoader<?>> myLoaders = new ConcurrentHashMap<>();

  protected void registerLoader(@NotNull AttributeLoader<?> loader) {
    // A later loader for the same spec replaces the earlier one.
    myLoaders.put(loader.getAttributeSpec(), loader);
  }

  /** Registers one loader for the spec, made of several that serve different items or rows. */
  @SafeVarargs
  protected final <T> void registerCompositeLoader(@NotNull AttributeSpec<T> spec, @NotNull AttributeLoader<T>... loaders) {
    myLoaders.put(spec, CompositeAttributeLoader.create(spec, Arrays.asList(loaders)));
  }

  @Nullable
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) {
    AttributeLoader<?> loader = myLoaders.get(attributeSpec);
    if (loader != null) return loader;
    // the same attribute in another format: the caller converts its values if it can
    for (Map.Entry<AttributeSpec<?>, AttributeLoader<?>> e : myLoaders.entrySet()) {
      // This is reached only without an exact match. The first registered spec that equals the
      // request once converted to its format wins. Map iteration order is not fixed, so with
      // several such specs the one chosen is not defined.
      if (e.getKey().as(attributeSpec.getFormat()).equals(attributeSpec)) return e.getValue();
    }
    return null;
  }
}
