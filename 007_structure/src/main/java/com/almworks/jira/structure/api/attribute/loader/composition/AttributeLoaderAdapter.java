/*
 * Lets an attribute loader of one kind stand in where another kind of loader is expected, by
 * wrapping it in a private adapter class. adapt asks LoaderType for the kind of the given loader
 * and of the wanted class. When they match, it only casts. Otherwise tryAdaptLoader picks a
 * wrapping function for the wanted kind, and adapt rejects the result if the function handed back
 * the same instance. Each adapter casts the context it receives to the context type of the wrapped
 * loader and calls that loader's own loadValue, ignoring the extra inputs of the wanted kind such
 * as child, parent or preceding values.
 */
package com.almworks.jira.structure.api.attribute.loader.composition;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.RowAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.RowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.delegate.DelegatingAttributeLoader;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of every adapter. It keeps the wrapped loader as the delegate, and its private constructor
 * means only the classes nested here can extend it.
 */
public abstract class AttributeLoaderAdapter<T, L extends AttributeLoader<T>> extends DelegatingAttributeLoader<T, L> {
  private AttributeLoaderAdapter(@NotNull L loader) {
    super(loader);
  }

  /**
   * Returns a function that wraps a loader for the given target kind, choosing the adapter by the
   * source kind that LoaderType reports. If no adapter exists for the pair, the function returns
   * its argument unchanged, and adapt relies on that to detect failure. The casts are unchecked,
   * so they are sound only while LoaderType.getType matches the loader's actual interface.
   */
  static <T> Function<AttributeLoader<T>, AttributeLoader<T>> tryAdaptLoader(LoaderType targetLoaderType) {
    switch (targetLoaderType) {
      case ITEM:
        return loader -> {
          // For an item target only a derived source can be wrapped; a single-row source, for
          // example, passes through unchanged.
          switch (LoaderType.getType(loader)) {
            case DERIVED:
              return new DerivedToItem<>((DerivedAttributeLoader<T>) loader);

          }
          return loader;
        };

      case SINGLE_ROW:
        return loader -> {
          switch (LoaderType.getType(loader)) {
            case ITEM:
              return new ItemToSingleRow<>((ItemAttributeLoader<T>) loader);

            case DERIVED:
              return new DerivedToSingleRow<>((DerivedAttributeLoader<T>) loader);
          }
          return loader;
        };

      case AGGREGATE:
        return loader -> {
          switch (LoaderType.getType(loader)) {
            case ITEM:
              return new ItemToAggregate<>((ItemAttributeLoader<T>) loader);

            case SINGLE_ROW:
              return new SingleRowToAggregate<>((SingleRowAttributeLoader<T>) loader);

            case DERIVED:
              return new DerivedToAggregate<>((DerivedAttributeLoader<T>) loader);
          }
          return loader;
        };

      case PROPAGATE:
        return loader -> {
          switch (LoaderType.getType(loader)) {
            case ITEM:
              return new ItemToPropagate<>((ItemAttributeLoader<T>) loader);

            case SINGLE_ROW:
              return new SingleRowToPropagate<>((SingleRowAttributeLoader<T>) loader);

            case DERIVED:
              return new DerivedToPropagate<>((DerivedAttributeLoader<T>) loader);
          }
          return loader;
        };

      case SCANNING:
        return loader -> {
          switch (LoaderType.getType(loader)) {
            case ITEM:
              return new ItemToScanning<>((ItemAttributeLoader<T>) loader);

            case SINGLE_ROW:
              return new SingleRowToScanning<>((SingleRowAttributeLoader<T>) loader);

            case DERIVED:
              return new DerivedToScanning<>((DerivedAttributeLoader<T>) loader);
          }
          return loader;
        };
    }
    // Reached for target kinds with no case above, such as DERIVED; nothing can be adapted to
    // them, so adapt will throw.
    return loader -> loader;
  }

  /**
   * Example: a DerivedAttributeLoader passed with AggregateAttributeLoader.class comes back as a
   * DerivedToAggregate. The same loader passed with DerivedAttributeLoader.class comes back as
   * itself, only cast.
   */
  public static <T, C extends AttributeLoader<T>> C adapt(@NotNull AttributeLoader<T> loader, @NotNull Class<C> clazz) {
    LoaderType currentType = LoaderType.getType(loader);
    LoaderType wantedType = LoaderType.getType(clazz);
    if (currentType == wantedType) {
      return clazz.cast(loader);
    }

    Function<AttributeLoader<T>, AttributeLoader<T>> f = tryAdaptLoader(wantedType);
    AttributeLoader<T> adapted = f.apply(loader);

    // Identity, not equals, is the test, because the fallback in tryAdaptLoader returns the very
    // same instance. Asking for an item loader from a single-row loader ends here.
    if (adapted == loader) {
      throw new IllegalArgumentException("unadaptable loaders");
    }

    return clazz.cast(adapted);
  }

  /**
   * Returns the wrapped loader held by DelegatingAttributeLoader, typed as L so each adapter can
   * call its specific loadValue.
   */
  L getAdaptedLoader() {
    return delegate();
  }

  private static class DerivedToAggregate<T> extends AttributeLoaderAdapter<T, DerivedAttributeLoader<T>>
    implements AggregateAttributeLoader<T>
  {
    DerivedToAggregate(DerivedAttributeLoader<T> loader) {
      super(loader);
    }

    @Override
    public AttributeValue<T> loadValue(@NotNull List<AttributeValue<T>> childrenValues, @NotNull AggregateAttributeContext context) {
      // The child values are dropped; the derived loader computes from the context alone. The
      // engine must pass a context that also implements DerivedAttributeContext. With assertions
      // disabled, a wrong context fails at the cast with ClassCastException instead.
      assert context instanceof DerivedAttributeContext : context;
      DerivedAttributeContext derivedContext = (DerivedAttributeContext) context;
      return getAdaptedLoader().loadValue(derivedContext);
    }
  }

  private static class DerivedToItem<T> extends AttributeLoaderAdapter<T, DerivedAttributeLoader<T>>
    implements ItemAttributeLoader<T>
  {
    DerivedToItem(DerivedAttributeLoader<T> loader) {
      super(loader);
    }

    @Override
    public boolean isItemTypeSupported(@NotNull String itemType) {
      // Accepts every item type, so the derived loader is consulted for any item, unlike the
      // item-to-row adapters that filter by type.
      return true;
    }

    @Nullable
    @Override
    public AttributeValue<T> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      // The item identity is not forwarded; the derived loader must read what it needs from the
      // context.
      assert context instanceof DerivedAttributeContext : context;
      DerivedAttributeContext derivedContext = (DerivedAttributeContext) context;
      return getAdaptedLoader().loadValue(derivedContext);
    }
  }

  private static class DerivedToPropagate<T> extends AttributeLoaderAdapter<T, DerivedAttributeLoader<T>>
    implements PropagateAttributeLoader<T>
  {
    DerivedToPropagate(DerivedAttributeLoader<T> loader) {
      super(loader);
    }

    @Nullable
    @Override
    public BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<T>> loadChildren(@NotNull AttributeValue<T> parentValue, @NotNull PropagateAttributeContext.Parent context) {
      // The parent value and parent context are ignored; each child row is computed afresh from
      // its own row context.
      return this::loadChild;
    }

    private AttributeValue<T> loadChild(StructureRow row, PropagateAttributeContext rowContext) {
      assert rowContext instanceof DerivedAttributeContext : rowContext;
      DerivedAttributeContext derivedContext = (DerivedAttributeContext) rowContext;
      return getAdaptedLoader().loadValue(derivedContext);
    }
  }

  private static class DerivedToSingleRow<T> extends AttributeLoaderAdapter<T, DerivedAttributeLoader<T>>
    implements SingleRowAttributeLoader<T>
  {
    DerivedToSingleRow(DerivedAttributeLoader<T> loader) {
      super(loader);
    }

    @Nullable
    @Override
    public AttributeValue<T> loadValue(@NotNull StructureRow row, @NotNull SingleRowAttributeContext context) {
      // The row argument is unused; only the context reaches the derived loader.
      assert context instanceof DerivedAttributeContext : context;
      DerivedAttributeContext derivedContext = (DerivedAttributeContext) context;
      return getAdaptedLoader().loadValue(derivedContext);
    }
  }

  private static class DerivedToScanning<T> extends AttributeLoaderAdapter<T, DerivedAttributeLoader<T>>
    implements ScanningAttributeLoader<T>
  {
    DerivedToScanning(DerivedAttributeLoader<T> loader) {
      super(loader);
    }

    @Nullable
    @Override
    public AttributeValue<T> loadValue(@NotNull AttributeValue<T> precedingValue, @NotNull ScanningAttributeContext context) {
      // The preceding value in the scan is dropped, so the result does not depend on earlier rows.
      assert context instanceof DerivedAttributeContext : context;
      DerivedAttributeContext derivedContext = (DerivedAttributeContext) context;
      return getAdaptedLoader().loadValue(derivedContext);
    }
  }

  /**
   * Shared base for adapters that present an item loader as a row loader. preload turns row ids
   * into item identities, and loadItemValue reads the item id from the row context. Both skip item
   * types the wrapped loader does not support.
   */
  private static abstract class ItemToRow<T> extends AttributeLoaderAdapter<T, ItemAttributeLoader<T>>
    implements RowAttributeLoader<T>
  {
    ItemToRow(ItemAttributeLoader<T> loader) {
      super(loader);
    }

    @Override
    public void preload(@NotNull LongSet rowIds, @NotNull ItemForest forest, @NotNull AttributeContext context) {
      // A set, so that two rows showing the same item add one identity and the item loader
      // preloads each item once.
      Set<ItemIdentity> idSet = new HashSet<>();
      // ITEM_NOT_NEEDED is passed because only the row's item id is read, not the item itself.
      forest.scanAllExistingRows(rowIds, false, ItemAccessMode.ITEM_NOT_NEEDED, row -> {
        ItemIdentity itemId = row.getItemId();
        if (getAdaptedLoader().isItemTypeSupported(itemId.getItemType())) {
          idSet.add(itemId);
        }
      });
      // The item loader is preloaded once, with the whole filtered set, after the scan has
      // finished.
      getAdaptedLoader().preload(idSet, context);
    }

    protected AttributeValue<T> loadItemValue(RowAttributeContext context) {
      assert context instanceof ItemAttributeContext : context;
      ItemAttributeContext itemContext = (ItemAttributeContext) context;
      ItemIdentity itemId = itemContext.getItemId();
      // Unsupported item types give null without calling the item loader, the same filter preload
      // applies. As a result, such rows are never preloaded and never loaded.
      if (getAdaptedLoader().isItemTypeSupported(itemId.getItemType())) {
        return getAdaptedLoader().loadValue(itemId, itemContext);
      } else {
        return null;
      }
    }
  }

  private static class ItemToAggregate<T> extends ItemToRow<T> implements AggregateAttributeLoader<T> {
    ItemToAggregate(ItemAttributeLoader<T> loader) {
      super(loader);
    }

    @Override
    public AttributeValue<T> loadValue(@NotNull List<AttributeValue<T>> childrenValues, @NotNull AggregateAttributeContext context) {
      // The child values are ignored, so the aggregate value of a row is just the value of its own
      // item.
      return loadItemValue(context);
    }
  }

  private static class ItemToPropagate<T> extends ItemToRow<T> implements PropagateAttributeLoader<T> {
    ItemToPropagate(ItemAttributeLoader<T> loader) {
      super(loader);
    }

    @Nullable
    @Override
    public BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<T>> loadChildren(@NotNull AttributeValue<T> parentValue, @NotNull PropagateAttributeContext.Parent context) {
      // The row argument is unused; the item id comes from the row context, which must implement
      // ItemAttributeContext.
      return (row, rowContext) -> loadItemValue(rowContext);
    }
  }

  private static class ItemToSingleRow<T> extends ItemToRow<T> implements SingleRowAttributeLoader<T> {
    ItemToSingleRow(ItemAttributeLoader<T> loader) {
      super(loader);
    }

    @Nullable
    @Override
    public AttributeValue<T> loadValue(@NotNull StructureRow row, @NotNull SingleRowAttributeContext context) {
      return loadItemValue(context);
    }
  }

  private static class ItemToScanning<T> extends ItemToRow<T> implements ScanningAttributeLoader<T> {
    ItemToScanning(ItemAttributeLoader<T> loader) {
      super(loader);
    }

    @Nullable
    @Override
    public AttributeValue<T> loadValue(@NotNull AttributeValue<T> precedingValue, @NotNull ScanningAttributeContext context) {
      return loadItemValue(context);
    }
  }

  /**
   * Base for adapters between two row-based kinds. Since the wrapped loader already works on rows,
   * preload and isWholeForestDependent are forwarded unchanged rather than translated.
   */
  private static abstract class RowToRow<T, L extends RowAttributeLoader<T>> extends AttributeLoaderAdapter<T, L>
    implements RowAttributeLoader<T>
  {
    RowToRow(@NotNull L loader) {
      super(loader);
    }

    @Override
    public void preload(@NotNull LongSet rowIds, @NotNull ItemForest forest, @NotNull AttributeContext context) {
      getAdaptedLoader().preload(rowIds, forest, context);
    }

    @Override
    public boolean isWholeForestDependent() {
      return getAdaptedLoader().isWholeForestDependent();
    }
  }

  private static class SingleRowToAggregate<T> extends RowToRow<T, SingleRowAttributeLoader<T>>
    implements AggregateAttributeLoader<T>
  {
    SingleRowToAggregate(SingleRowAttributeLoader<T> loader) {
      super(loader);
    }

    @Override
    public AttributeValue<T> loadValue(@NotNull List<AttributeValue<T>> childrenValues, @NotNull AggregateAttributeContext context) {
      assert context instanceof SingleRowAttributeContext: context;
      SingleRowAttributeContext singleRowContext = (SingleRowAttributeContext) context;
      // The aggregate signature carries no row, so the row is taken from the context. That context
      // must therefore also be a SingleRowAttributeContext.
      return getAdaptedLoader().loadValue(singleRowContext.getRow(), singleRowContext);
    }
  }

  /**
   * This class extends RowToRow, so the preload and isWholeForestDependent forwarding defined in
   * RowToRow applies here.
   */
  private static class SingleRowToPropagate<T> extends RowToRow<T, SingleRowAttributeLoader<T>>
    implements PropagateAttributeLoader<T>
  {
    SingleRowToPropagate(SingleRowAttributeLoader<T> loader) {
      super(loader);
    }

    @Nullable
    @Override
    public BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<T>> loadChildren(@NotNull AttributeValue<T> parentValue, @NotNull PropagateAttributeContext.Parent context) {
      // Unlike the aggregate and scanning cases, the row comes from the lambda's own argument, and
      // the context is only cast.
      return (row, rowContext) -> {
        assert rowContext instanceof SingleRowAttributeContext: rowContext;
        SingleRowAttributeContext singleRowContext = (SingleRowAttributeContext) rowContext;
        return getAdaptedLoader().loadValue(row, singleRowContext);
      };
    }
  }

  private static class SingleRowToScanning<T> extends RowToRow<T, SingleRowAttributeLoader<T>>
    implements ScanningAttributeLoader<T>
  {
    SingleRowToScanning(SingleRowAttributeLoader<T> loader) {
      super(loader);
    }

    @Nullable
    @Override
    public AttributeValue<T> loadValue(@NotNull AttributeValue<T> precedingValue, @NotNull ScanningAttributeContext context) {
      // The preceding value is ignored; the row and context come from the scanning context, which
      // must also implement SingleRowAttributeContext.
      assert context instanceof SingleRowAttributeContext : context;
      SingleRowAttributeContext singleRowContext = (SingleRowAttributeContext) context;
      return getAdaptedLoader().loadValue(singleRowContext.getRow(), singleRowContext);
    }
  }
}
