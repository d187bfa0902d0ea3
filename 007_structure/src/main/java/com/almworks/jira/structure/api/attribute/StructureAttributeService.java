package com.almworks.jira.structure.api.attribute;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.ValuesMeta;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import java.util.Collection;
import java.util.function.Consumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads attribute values for a raw forest, an item forest or a forest spec; forest, rows and
 * attributes may be null.
 */
public interface StructureAttributeService {
  @NotNull
  RowValues getAttributeValues(@Nullable Forest forest, @Nullable LongList rows, @Nullable Collection<? extends AttributeSpec<?>> attributes);

  @NotNull
  RowValues getAttributeValues(@Nullable ItemForest forest, @Nullable LongList rows, @Nullable Collection<? extends AttributeSpec<?>> attributes);

  /**
   * strictSpec keeps the spec as given; the meta consumer gets the meta data of the load.
   */
  @NotNull
  RowValues getAttributeValues(@Nullable ForestSpec spec, boolean strictSpec, @Nullable LongList rows, @Nullable Collection<? extends AttributeSpec<?>> attributeSpecs, Consumer<ValuesMeta> metaConsumer);

  /**
   * Loads values for the forest of the spec, all at one version of the forest and of the items.
   *
   * @param rowsSupplier picks the rows from the forest (all rows if null)
   */
  /** The values of the rows of the forest of the spec (the spec may be secured or not, as given). */
  @NotNull
  default RowValues getAttributeValues(@Nullable ForestSpec spec, @Nullable LongList rows, @Nullable Collection<? extends AttributeSpec<?>> attributes) {
    // Not strict; the meta data is dropped.
    return getAttributeValues(spec, false, rows, attributes, meta -> {});
  }

  /**
   * Rows, values and the returned forest come from one version; fails with StructureException.
   */
  @NotNull
  ConsistentRowValues getConsistentAttributeValues(@Nullable ForestSpec spec, boolean strictSpec,
    @Nullable java.util.function.Function<ItemForest, LongList> rowsSupplier, @Nullable Collection<? extends AttributeSpec<?>> attributes)
    throws com.almworks.jira.structure.api.error.StructureException;

  @NotNull
  default ConsistentRowValues getConsistentAttributeValues(@Nullable ForestSpec spec,
    @Nullable java.util.function.Function<ItemForest, LongList> rowsSupplier, @Nullable Collection<? extends AttributeSpec<?>> attributes)
    throws com.almworks.jira.structure.api.error.StructureException
  {
    // Not strict.
    return getConsistentAttributeValues(spec, false, rowsSupplier, attributes);
  }

  /**
   * Loads the values into the receiver as they are calculated (outdated cached values first, if there are any).
   * Unless {@code strictSpec} is set, the spec may be simplified where that gives the same values.
   */
  void loadAttributeValues(@Nullable ForestSpec forestSpec, boolean strictSpec, @Nullable LongList rows,
    @Nullable Collection<? extends AttributeSpec<?>> attributeSpecs, @NotNull AttributeValuesReceiver receiver);

  default void loadAttributeValues(@Nullable ForestSpec forestSpec, @Nullable LongList rows,
    @Nullable Collection<? extends AttributeSpec<?>> attributeSpecs, @NotNull AttributeValuesReceiver receiver)
  {
    // Not strict.
    loadAttributeValues(forestSpec, false, rows, attributeSpecs, receiver);
  }
}
