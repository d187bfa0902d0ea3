package com.almworks.jira.structure.api2g.attribute.loader;

import com.almworks.jira.structure.api.column.AttributeContext;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.atlassian.annotations.PublicApi;
import com.atlassian.annotations.PublicSpi;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 *   An AttributeLoader.
 * </p>
 *
 * @param <T> the type of our attribute
 */
@PublicSpi
public interface AttributeLoader<T> {
  /**
   * Returns the specification of this attribute.
   * @return the attribute specification
   */
  AttributeSpec<T> getAttributeSpec();

  /**
   * <p>Checks if this loader can assume support of any item type.</p>
   *
   * @return {@code true} if we can assume that our attribute can be loaded for any item
   */
  public boolean isEveryItemTypeSupported();

  /**
   * Checks if we support loading the attribute for the given item type.
   *
   * @param itemType the item type in question
   * @return {@code true} if we support loading the attribute for the given item type, {@code false} otherwise
   */
  boolean isItemTypeSupported(String itemType);

  /**
   * <p>Returns attributes that are required for this attribute to load.</p>
   *
   * @return  The set of attributes that this attribute directly depends on.
   */
  @NotNull
  Set<? extends AttributeSpec<?>> getAttributeDependencies();

  /**
   * <p>Returns the recommended caching strategy for this attribute.</p>
   *
   * @return the recommended caching strategy for this attribute
   * @see AttributeCachingStrategy
   */
  AttributeCachingStrategy getCachingStrategy();

  /**
   * <p>
   *   Context based on which we load or propagate attributes.
   * </p>
   *
   * <p>
   *   The context provides access to the current row and methods
   *   to get the values of dependency attributes for that row.
   * </p>
   */
  @PublicApi
  public static interface Context extends AttributeContext {
    /**
     * @return the row that will be used to calculate new attribute value
     * for a row
     */
    StructureRow getRow();

    /**
     * Returns the value of {@code dependency} for {@link Context#getRow the context's row}.
     *
     * @param dependency the dependency attribute specification
     * @param <V> the attribute type class
     * @return the value of the dependency attribute
     */
    <V> V getValue(AttributeSpec<V> dependency);

    /**
     * <p>Returns {@link AttributeValue} for a {@code dependency} attribute on {@link Context#getRow the context's row}.</p>
     *
     * @param dependency the dependant attribute spec
     * @param <V> the type of the dependant attribute
     * @return dependant attribute's {@link AttributeValue}
     */
    <V> AttributeValue<V> getAttributeValue(AttributeSpec<V> dependency);
  }

  /**
   * <p>
   *   Aggregate-forest-dependent attribute loader.
   * </p>
   *
   * @param <T> the type of the attribute this loader can load
   * @see ForestDependencyType#AGGREGATE
   */
  @PublicSpi
  public static interface Aggregate<T> extends AttributeLoader<T> {
    /**
     * <p>Loads an aggregate value for a row from the children's values.</p>
     *
     * @param values the values of this attribute for the row's children
     * @return a loaded value
     */
    AttributeValue<T> loadValue(List<AttributeValue<T>> values, AggregateContext<T> context);
  }

  /**
   * <p>
   *   Context to load aggregate attribute values.
   * </p>
   * <p>
   *   The context allows access to the loaded/calculated children values and the row to calculate the aggregate value for.
   * </p>
   * @see Aggregate#loadValue
   */
  @PublicApi
  public static interface AggregateContext<T> extends Context {
    /**
     * @return the children of the row
     */
    List<StructureRow> getChildren();

    /**
     * Returns a child value for a given {@code child}.
     *
     * @param child child row by which the value should be returned
     * @return the value of the attribute for the given child
     */
    T getChildValue(StructureRow child);

    /**
     * Returns a child {@link AttributeValue} for a given {@code child}.
     *
     * @param child child row by which an attribute value should be returned
     * @return the attribute value for given child
     */
    AttributeValue<T> getChildAttributeValue(StructureRow child);
  }

  /**
   * <p>
   *   Propagate-forest-dependant attribute loader.
   * </p>
   *
   * @param <T> the type of the attribute this loader can load
   * @see ForestDependencyType#PROPAGATE
   */
  @PublicSpi
  public static interface Propagate<T> extends AttributeLoader<T> {
    /**
     * <p>Loads the values of the given children from the row's value.</p>
     *
     * @param rowValue value of the attribute for the current row
     * @param children the children to load values for
     * @return Null or list of values for the children (can be undefined)
     */
    @Nullable
    List<AttributeValue<T>> loadChildrenValues(@Nullable AttributeValue<T> rowValue, List<StructureRow> children, PropagateContext<T> context);
  }

  /**
   * <p>
   *   Context to load propagated attribute values.
   * </p>
   *
   * @see Propagate#loadChildrenValues(AttributeValue, List, com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader.PropagateContext)
   */
  @PublicApi
  public static interface PropagateContext<T> extends Context {
    /**
     * Value of the attribute being propagated, for the context's row. Unlike
     * Context#getValue(AttributeSpec), it takes no spec.
     */
    T getValue();

    /**
     * The composite propagate loader passes this as the rowValue argument of loadChildrenValues.
     * It is therefore the row's own value of this attribute, not a dependency's value, and may be
     * undefined or an error.
     */
    AttributeValue<T> getAttributeValue();

    /**
     * Children of the context's row. The child getters below read dependency values for one of
     * these children, not this attribute's value.
     */
    List<StructureRow> getChildren();

    <V> V getChildValue(StructureRow child, AttributeSpec<V> dependency);

    <V> AttributeValue<V> getChildAttributeValue(StructureRow child, AttributeSpec<V> dependency);
  }

  /**
   * <p>
   *   Forest-independent attribute loader.
   * </p>
   *
   * @param <T> the type of the attribute this loader can load
   * @see ForestDependencyType#INDEPENDENT
   */
  @PublicSpi
  public static interface ForestIndependent<T> extends AttributeLoader<T> {
    /**
     * Loads an attribute value.
     *
     * @param row the row to load the value for
     * @param context the context with further information
     * @return the loaded value
     */
    AttributeValue<T> loadValue(StructureRow row, Context context);
  }
}
