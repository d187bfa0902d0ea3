/*
 * Provides a "cached" attribute that wraps another attribute spec and returns its values unchanged
 * while declaring a SHOULD caching strategy. wrap builds such a spec, with the inner attribute as
 * its parameter. createAttributeLoader recognises the spec by its id and builds a pass-through
 * derived loader that depends on the inner spec.
 */
package com.almworks.structure.gantt.attributes;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ForceCacheAttributeLoaderProvider implements AttributeLoaderProvider {
  private static final String CACHED_ATTRIBUTE_ID = "cached";

  @Nullable
  public static <T> AttributeSpec<T> wrap(@Nullable AttributeSpec<T> attributeSpec) {
    if (attributeSpec == null)
      return null;
    // The wrapper takes the inner spec's format, so values pass through without conversion.
    return AttributeSpecBuilder.create(CACHED_ATTRIBUTE_ID, attributeSpec.getFormat())
            .params()
            .setAttribute(attributeSpec)
            .build();
  }

  @Nullable
  public static <T> AttributeSpec<T> wrapIfStandard(@Nullable AttributeSpec<T> attributeSpec) {
    if (attributeSpec == null)
      return null;
    // Only specs whose format id resolves to a standard ValueFormat are wrapped; others come back
    // as they are.
    return ValueFormat.getStandardFormat(attributeSpec.getFormat().getFormatId()) != null
            ? wrap(attributeSpec) : attributeSpec;
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) {
    if (!attributeSpec.getId().equals(CACHED_ATTRIBUTE_ID))
      return null; // not our attribute

    // The wrapped spec is carried as the attribute parameter set in wrap.
    AttributeSpec<?> attributeParameter = attributeSpec.getParams().getAttributeParameter(null);
    if (attributeParameter == null)
      return null; // no wrapped attribute

    return getInnerLoader(attributeSpec, attributeParameter);
  }


  private static <T> AttributeLoader<T> getInnerLoader(@NotNull AttributeSpec<T> reqSpec, @NotNull AttributeSpec<?> depSpec) {
    // cast ties the dependency to the requested format's type T, so the loader's input and output
    // types match.
    AttributeSpec<T> castSpec = reqSpec.getFormat().cast(depSpec);
    return new ForcedCachedAttributeLoader<>(reqSpec, castSpec);
  }

  private static class ForcedCachedAttributeLoader<T> extends SimpleDerivedAttributeLoader<T, T> {
    public ForcedCachedAttributeLoader(AttributeSpec<T> spec, AttributeSpec<? extends T> dependency) {
      // The raw cast lets a dependency typed as a subtype of T be passed where the superclass
      // expects the same type for input and output.
      super(spec, (AttributeSpec) dependency);
    }

    @Override
    protected T getValue(@NotNull T srcValue, DerivedAttributeContext context) {
      // Identity mapping: the loader adds nothing but its caching strategy.
      return srcValue;
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      return AttributeCachingStrategy.SHOULD;
    }
  }
}
