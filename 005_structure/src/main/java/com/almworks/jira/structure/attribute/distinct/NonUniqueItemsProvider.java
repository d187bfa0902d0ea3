/*
 * Chooses a loader for the "-non-unique-items" attribute from the spec's "type" parameter and its
 * value format. It returns null for any other id or an unrecognised format. A count-map format
 * gets a count loader, while format id "values" gets a value-map loader built over the attribute
 * named in the spec's parameters.
 */
package com.almworks.jira.structure.attribute.distinct;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NonUniqueItemsProvider implements AttributeLoaderProvider {
  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context)
    throws StructureProviderException
  {
    // Returning null rather than throwing leaves specs this provider does not serve to other
    // providers.
    if (!attributeSpec.getId().equals("-non-unique-items")) {
      return null;
    }

    String type = attributeSpec.getParams().getString("type");
    if ("strict".equals(type)) {
      // "strict" is not compatible with non-unique items
      throw new StructureProviderException("Non-unique loaders must not be used with 'strict' parameters");
    }
    // "preceding" selects the scanning loaders; any other type, including a missing one, selects
    // the aggregate loaders.
    boolean preceding = "preceding".equals(type);

    ValueFormat<?> format = attributeSpec.getFormat();
    // The count format is tested by equality before the "values" format, which is matched by id
    // alone.
    if (format.equals(DistinctAttributes.MAP_ITEM_COUNT_FORMAT)) {
      AttributeSpec<Map<ItemIdentity, Integer>> loadedSpec = DistinctAttributes.MAP_ITEM_COUNT_FORMAT.cast(attributeSpec);
      return preceding
        ? new NonUniqueItemsCountScanningLoader(loadedSpec) : new NonUniqueItemsCountLoader(loadedSpec);
    }
    // Any format whose id is "values" is cast to the non-unique value-map format, whatever its
    // other details.
    if (format.getFormatId().equals("values")) {
      return createValueMapLoader(
        DistinctAttributes.nonUniqueValuesValueFormat().cast(attributeSpec), preceding);
    }
    return null;
  }

  private <T> AttributeLoader<Map<ItemIdentity, T>> createValueMapLoader(AttributeSpec<Map<ItemIdentity, T>> spec, boolean preceding) {
    // The attribute parameter names the attribute whose value is collected for each non-unique
    // item; without it no loader can be built.
    AttributeSpec<?> dependency = spec.getParams().getAttributeParameter(null);
    if (dependency == null) {
      return null;
    }
    // Unchecked cast: the dependency's own format fixes T, so the map values have the same type as
    // the dependency.
    ValueFormat<T> format = (ValueFormat<T>) dependency.getFormat();
    AttributeSpec<T> typedDependency = dependency.as(format);
    return preceding
      ? new NonUniqueItemsValueScanningLoader<>(spec, typedDependency)
      : new NonUniqueItemsValueLoader<>(spec, typedDependency);
  }
}
