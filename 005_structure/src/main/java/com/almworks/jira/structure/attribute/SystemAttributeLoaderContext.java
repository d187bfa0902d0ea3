package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import java.util.Collection;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An (optional) context that provides additional parameters that allow to work with system attributes.
 */
public interface SystemAttributeLoaderContext {
  /**
   * Returns true if the given item is unique in the forest, false otherwise.<br>
   * This method may be used to optimize loading of certain attributes<br>
   * @return true, if the item is unique in the forest
   */
  boolean isUniqueInForest(ItemIdentity itemId);

  /**
   * Obtain item values corresponding to the given attribute specification.
   *
   * @param items     identities of items to obtain attribute values for
   * @param attribute attribute specification. This attribute must have no dependencies
   *                  and its loader must be able to load the data without row context,
   *                  and must not depend on the row itself.
   * @return a mapping function of type ItemIdentity -&gt; E, that translates item identities into the corresponding values
   */
  @NotNull
  <E> Function<ItemIdentity, E> getItemValues(
    Collection<ItemIdentity> items, AttributeSpec<E> attribute) throws LoaderFailureException;

  /**
   * @return {@link ForestGenerationMeta} describing current forest generation
   */
  @Nullable
  ForestGenerationMeta getForestGenerationMeta();

  /**
   * Never null, unlike the generation meta. It bundles the data versions of the current forest.
   */
  @NotNull
  ForestValidationMeta getValidationMeta();

  /**
   * @return {@link ForestSpec} of base forest of current forest
   */
  @Nullable ForestSpec getBaseForestSpec();

  int getDepth();

  boolean isForestTitled();

  ItemIdentity getItemId();
}
