/*
 * Supplies a boolean attribute that tells whether a row is among the rows recorded as adjusted in
 * the forest generation metadata. The provider answers only for this attribute's id and returns
 * null for any other spec. The loader is marked as depending on the whole forest, because the
 * adjusted set belongs to the forest rather than to one row.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.attribute.SystemAttributeLoaderContext;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ManuallyAdjustedProvider implements AttributeLoaderProvider {

  public static final AttributeSpec<Boolean> MANUALLY_ADJUSTED = new AttributeSpec<>(
    "manually-adjusted", ValueFormat.BOOLEAN);

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec,
    @NotNull AttributeProviderContext context) throws StructureProviderException
  {
    // Only ids are compared, so a request with this id is answered with the boolean loader
    // whatever format it asks for.
    if(!attributeSpec.getId().equals(MANUALLY_ADJUSTED.getId())) {
      return null;
    }

    return AttributeLoaders.singleRowLoader(MANUALLY_ADJUSTED)
        .valueFunction(ManuallyAdjustedProvider::isRowManuallyAdjusted)
        .dependsOnWholeForest()
        .build();
  }

  private static boolean isRowManuallyAdjusted(StructureRow row, SingleRowAttributeContext context) {
    // The context is cast to SystemAttributeLoaderContext; a context of any other type would fail
    // with a ClassCastException.
    ForestGenerationMeta meta = ((SystemAttributeLoaderContext) context).getForestGenerationMeta();
    // Without generation metadata, no row counts as adjusted.
    if(meta == null) {
      return false;
    }
    return meta.getAdjustedRows().contains(row.getRowId());
  }
}
