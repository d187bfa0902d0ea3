/*
 * Provides a text attribute that tells which kind of generator created a row, as a one-letter
 * code. The loader reads forest-generation metadata that the bulk loading context stores under
 * FOREST_GENERATION_META. It takes the first provenance entry as the creating row and fetches that
 * row through the row manager. It then maps the row's GeneratorDriver subtype to a code. When
 * there is no metadata, no provenance, a zero creator id, or a driver of another kind, the result
 * stays null.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.SimpleAttributeProvider;
import com.almworks.jira.structure.api2g.attribute.ValueFormat;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.services.generator.ExtenderDriver;
import com.almworks.jira.structure.services.generator.ForestGenerationMeta;
import com.almworks.jira.structure.services.generator.GeneratorDriver;
import com.almworks.jira.structure.services.generator.GrouperDriver;
import com.almworks.jira.structure.services.generator.InserterDriver;
import com.almworks.jira.structure.services.generator.SorterDriver;
import com.almworks.jira.structure.services2g.attribute.BulkLoaderContext;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class OriginalGeneratorKindProvider extends SimpleAttributeProvider {
  /**
   * Codes returned by the loader: extender, grouper, inserter and sorter.
   */
  public static final String EXTENDER_GENERATOR = "e";
  public static final String GROUPER_GENERATOR = "g";
  public static final String INSERTER_GENERATOR = "i";
  public static final String SORTER_GENERATOR = "s";

  public static final AttributeSpec<String> GENERATOR_TYPE_SPEC = new AttributeSpec<String>("original-generator-kind", ValueFormat.TEXT);

  public OriginalGeneratorKindProvider(RowManager rowManager) {
    registerLoader(new OriginalGeneratorKindLoader(rowManager));
  }

  /**
   * Does not depend on the forest, so its value is computed per row from the context and the row
   * manager alone.
   */
  private static class OriginalGeneratorKindLoader implements AttributeLoader.ForestIndependent<String> {
    private final RowManager myRowManager;

    public OriginalGeneratorKindLoader(RowManager rowManager) {
      myRowManager = rowManager;
    }

    @Override
    public AttributeValue<String> loadValue(StructureRow row, Context context) {
      // Without this metadata in the context, no provenance exists and the result stays null.
      ForestGenerationMeta meta = (ForestGenerationMeta) context.getObject(BulkLoaderContext.FOREST_GENERATION_META);
      String result = null;
      if (meta != null) {
        // Only entry 0 is read as the creating generator row. A value of 0 there is treated as "no
        // creator".
        LongList provenance = meta.getProvenance(row.getRowId());
        if (provenance.size() > 0) {
          long creatorId = provenance.get(0);
          if (creatorId != 0L) {
            StructureRow generatorRow = myRowManager.getRow(creatorId);
            // The instanceof checks run in order, so a driver that matches several interfaces gets
            // the first matching code. A null driver fails every check and leaves the result null.
            GeneratorDriver driver = generatorRow.getItem(GeneratorDriver.class);
            if (driver instanceof ExtenderDriver)
              result = EXTENDER_GENERATOR;
            else if (driver instanceof GrouperDriver)
              result = GROUPER_GENERATOR;
            else if (driver instanceof InserterDriver)
              result = INSERTER_GENERATOR;
            else if (driver instanceof SorterDriver)
              result = SORTER_GENERATOR;
          }
        }
      }
      // The result may still be null at this point; it is passed to AttributeValue.of unchanged.
      return AttributeValue.of(result);
    }

    @Override
    public AttributeSpec<String> getAttributeSpec() {
      return GENERATOR_TYPE_SPEC;
    }

    @Override
    public boolean isEveryItemTypeSupported() {
      // Every item type is supported, because the code depends on how the row was generated, not
      // on its item.
      return true;
    }

    @Override
    public boolean isItemTypeSupported(String itemType) {
      return true;
    }

    @NotNull
    @Override
    public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
      return Collections.emptySet();
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      // Marked SHOULD for caching.
      return AttributeCachingStrategy.SHOULD;
    }
  }
}
