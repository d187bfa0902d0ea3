/*
 * Merges a list of attribute loaders of one forest dependency type into a single loader that asks
 * them in turn for a value. The create factory checks that all loaders share one dependency type
 * and picks the nested subclass for it. Each subclass adapts its interface method to the shared
 * loadValue search and supplies apply to call one inner loader. Item-type support and dependencies
 * are combined from the inner loaders on each call, and the caching strategy once at construction.
 */
package com.almworks.jira.structure.api2g.attribute.loader;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.util.La;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Combines several loaders for the attribute of the same type into one loader.
 * Tries all inner loaders until one of them can produce a defined value for the item in context.
 * Specific loaders are tried if the loaded itemType matches the loader's support.
 * If all specific loaders fail to produce a value, all universal loaders are tried.
 */
public abstract class CompositeAttributeLoader<T, Loader extends AttributeLoader<T>, LoaderValue, Params, LoaderContext extends AttributeLoader.Context>
    extends AbstractAttributeLoader<T>
{
  /**
   * Splits loaders into universal ones, which claim every item type, and specific ones; the two
   * predicates below are this test and its negation, so a loader falls in one group or the other.
   */
  public static final La<AttributeLoader<?>,Boolean> UNIVERSAL_LOADER = new La<AttributeLoader<?>, Boolean>() { @Override public Boolean la(AttributeLoader<?> argument) {
    return argument.isEveryItemTypeSupported();
  } };

  public static final Predicate<AttributeLoader<?>> UNIVERSAL_LOADER_PRED = UNIVERSAL_LOADER.toPred();
  public static final Predicate<AttributeLoader<?>> SPECIFIC_LOADER_PRED = UNIVERSAL_LOADER.not().toPred();

  private final List<Loader> myLoaders;
  private final Collection<Loader> mySpecificLoaders;
  private final Collection<Loader> myUniversalLoaders;
  private final AttributeCachingStrategy myCachingStrategy;

  private CompositeAttributeLoader(AttributeSpec<T> spec, @NotNull List<Loader> loaders) {
    super(spec);
    myLoaders = loaders;
    // Collections2.filter gives live filtered views over myLoaders rather than copies, so both
    // groups keep the order of the given list.
    mySpecificLoaders = Collections2.filter(myLoaders, SPECIFIC_LOADER_PRED);
    myUniversalLoaders = Collections2.filter(myLoaders, UNIVERSAL_LOADER_PRED);
    Loader shouldLoader = null;
    Loader mustNotLoader = null;
    // MUST_NOT outranks SHOULD, which outranks MAY: any MUST_NOT loader gives MUST_NOT (the loop
    // stops at the first), else any SHOULD gives SHOULD, else MAY. For loaders with MAY, SHOULD,
    // MAY the result is SHOULD; for SHOULD, MUST_NOT it is MUST_NOT.
    for (Loader loader : loaders) {
      if (loader.getCachingStrategy() == AttributeCachingStrategy.SHOULD) shouldLoader = loader;
      if (loader.getCachingStrategy() == AttributeCachingStrategy.MUST_NOT) {
        mustNotLoader = loader;
        break;
      }
    }
    myCachingStrategy = mustNotLoader != null ? AttributeCachingStrategy.MUST_NOT
        : shouldLoader != null ? AttributeCachingStrategy.SHOULD : AttributeCachingStrategy.MAY;
  }

  /**
   * Creates a composite loader out of the given loaders.
   * All loaders must share the same forest dependency type.
   * The type of the combined attribute loader will be the same as the type of the inner loader(s).
   *
   * @param loaders Inner loaders, must not be null or empty
   * @return composite loader
   */
  @SuppressWarnings("unchecked")
  public static <T> AttributeLoader<T> create(AttributeSpec<T> spec, List<AttributeLoader<T>> loaders) {
    // All loaders have been checked to be of the same dependency type, so the list can be cast.
    if (loaders == null || loaders.isEmpty())
      throw new IllegalArgumentException("empty or null loaders");
    // The first loader fixes the dependency type and every other loader must match it, so a list
    // with a single loader always passes this check.
    ForestDependencyType depType = ForestDependencyType.getType(loaders.get(0));
    for (int i = 1; i < loaders.size(); i++) {
      if (!depType.is(loaders.get(i)))
        throw new IllegalArgumentException("cannot have different forest dependency in the composite loader");
    }
    // The raw List cast relies on the check above, since each subclass expects loaders of its own
    // sub-interface.
    switch (depType) {
      case INDEPENDENT:
        return new ForestIndependentLoader<T>(spec, (List) loaders);
      case AGGREGATE:
        return new AggregateLoader<T>(spec, (List) loaders);
      case PROPAGATE:
        return new PropagateLoader<T>(spec, (List) loaders);
      default:
        throw new IllegalArgumentException("unknown forest dependency type " + depType);
    }
  }

  /**
   * The composite claims every item type as soon as one inner loader does, because loadValue tries
   * the universal loaders for any row.
   */
  public boolean isEveryItemTypeSupported() {
    return !myUniversalLoaders.isEmpty();
  }

  /**
   * Otherwise the type counts as supported when at least one specific loader supports it, matching
   * the first pass of loadValue.
   */
  public boolean isItemTypeSupported(String itemType) {
    if (isEveryItemTypeSupported())
      return true;
    for (AttributeLoader<T> loader : mySpecificLoaders) {
      if (loader.isItemTypeSupported(itemType))
        return true;
    }
    return false;
  }

  public AttributeCachingStrategy getCachingStrategy() {
    return myCachingStrategy;
  }

  /**
   * Union of all inner loaders' dependencies, deduplicated by the HashSet, so the composite
   * declares everything any inner loader might read, even when another loader ends up producing
   * the value.
   */
  public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    final Set<AttributeSpec<?>> specs = new HashSet<AttributeSpec<?>>();
    for (AttributeLoader<T> loader : myLoaders)
      specs.addAll(loader.getAttributeDependencies());
    return specs;
  }

  /**
   * First the specific loaders that support the row's item type are tried in list order, then
   * every universal loader; the first defined result wins. A null result, an undefined value or an
   * error value (errors are not defined) moves on to the next loader, so only a defined value or
   * undefined comes back. For example, with specific loader A not supporting the type, specific B
   * returning undefined and universal C returning 7, the result is C's 7.
   */
  protected final AttributeValue<LoaderValue> loadValue(LoaderContext context, Params additionalParams) {
    final String itemType = context.getRow().getItemId().getItemType();
    for (Loader loader : mySpecificLoaders) {
      if (loader.isItemTypeSupported(itemType)) {
        AttributeValue<LoaderValue> result = apply(loader, additionalParams, context);
        if (result != null && result.isDefined()) {
          return result;
        }
      }
    }
    for (Loader loader : myUniversalLoaders) {
      AttributeValue<LoaderValue> result = apply(loader, additionalParams, context);
      if (result != null && result.isDefined()) {
        return result;
      }
    }
    return AttributeValue.undefined();
  }

  /**
   * Calls one inner loader with the subclass's extra parameters; loadValue then checks the result.
   */
  protected abstract AttributeValue<LoaderValue> apply(Loader loader, Params params, LoaderContext context);

  private static class ForestIndependentLoader<T>
      extends CompositeAttributeLoader<T, AttributeLoader.ForestIndependent<T>, T, Void, AttributeLoader.Context>
      implements AttributeLoader.ForestIndependent<T>
  {
    private ForestIndependentLoader(AttributeSpec<T> spec, @NotNull List<AttributeLoader.ForestIndependent<T>> loaders) {
      super(spec, loaders);
    }

    /**
     * The row argument is not passed on: apply takes the row from context.getRow(), and the Void
     * parameter is null.
     */
    public AttributeValue<T> loadValue(StructureRow row, Context context) {
      return loadValue(context, null);
    }

    @Override
    protected AttributeValue<T> apply(AttributeLoader.ForestIndependent<T> loader, Void additionalParams, AttributeLoader.Context context) {
      return loader.loadValue(context.getRow(), context);
    }
  }

  private static class AggregateLoader<T>
      extends CompositeAttributeLoader<T, AttributeLoader.Aggregate<T>, T, List<AttributeValue<T>>, AttributeLoader.AggregateContext<T>>
      implements AttributeLoader.Aggregate<T>
  {
    private AggregateLoader(AttributeSpec<T> spec, @NotNull List<AttributeLoader.Aggregate<T>> loaders) {
      super(spec, loaders);
    }

    /**
     * The children values travel as Params, so every inner loader that is tried sees the same
     * list.
     */
    public AttributeValue<T> loadValue(List<AttributeValue<T>> childrenValues, AttributeLoader.AggregateContext<T> context) {
      return loadValue(context, childrenValues);
    }

    @Override
    protected AttributeValue<T> apply(AttributeLoader.Aggregate<T> loader, List<AttributeValue<T>> childrenValues, AttributeLoader.AggregateContext<T> context) {
      return loader.loadValue(childrenValues, context);
    }
  }

  private static class PropagateLoader<T>
      extends CompositeAttributeLoader<T, AttributeLoader.Propagate<T>, List<AttributeValue<T>>, List<StructureRow>, AttributeLoader.PropagateContext<T>>
      implements AttributeLoader.Propagate<T>
  {
    private PropagateLoader(AttributeSpec<T> spec, @NotNull List<AttributeLoader.Propagate<T>> loaders) {
      super(spec, loaders);
    }

    /**
     * Returns the list from the first inner loader whose list is accepted, or null when none is,
     * since the undefined fallback holds a null value. Each inner loader gets
     * context.getAttributeValue() as its row value.
     */
    @Override
    public List<AttributeValue<T>> loadChildrenValues(AttributeValue<T> rowValue, List<StructureRow> children, AttributeLoader.PropagateContext<T> context) {
      return loadValue(context, children).getValue();
    }

    /**
     * A list counts as a result only if at least one entry is non-null and defined. A list of
     * [undefined, undefined] becomes undefined, so the next loader is tried, while [undefined, 5]
     * is wrapped and returned whole, the undefined entry included.
     */
    @Override
    protected AttributeValue<List<AttributeValue<T>>> apply(AttributeLoader.Propagate<T> loader, List<StructureRow> children, AttributeLoader.PropagateContext<T> context) {
      List<AttributeValue<T>> childrenValues = loader.loadChildrenValues(context.getAttributeValue(), children, context);
      if (childrenValues != null) {
        for (AttributeValue<T> childrenValue : childrenValues)
          if (childrenValue != null && childrenValue.isDefined())
            return AttributeValue.of(childrenValues);
      }
      return AttributeValue.undefined();
    }
  }
}
