package com.almworks.jira.structure.api.attribute.loader.composition;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One loader for an attribute made of several, each serving some rows or items: item loaders are asked by
 * item type (the first that supports the type answers); other loaders are taken as single-row loaders and the
 * first defined value wins.
 */
public abstract class CompositeAttributeLoader<T, L extends AttributeLoader<T>> implements AttributeLoader<T> {
  @NotNull
  private final AttributeSpec<T> mySpec;
  @NotNull
  protected final List<L> myLoaders;
  @NotNull
  private final AttributeCachingStrategy myCachingStrategy;

  protected CompositeAttributeLoader(@NotNull AttributeSpec<T> spec, @NotNull Collection<? extends L> loaders) {
    mySpec = spec;
    // The copy keeps later changes to the caller's collection out. Order is kept because it
    // decides which loader answers first, and the list is read-only for subclasses and getLoaders
    // callers.
    myLoaders = Collections.unmodifiableList(new ArrayList<>(loaders));
    // MUST_NOT from any loader wins, then SHOULD, otherwise MAY.
    AttributeCachingStrategy strategy = AttributeCachingStrategy.MAY;
    // With no loaders the strategy stays MAY. For example, MAY, SHOULD gives SHOULD, and SHOULD,
    // MUST_NOT, MAY gives MUST_NOT.
    for (L loader : loaders) {
      AttributeCachingStrategy s = loader.getCachingStrategy();
      // Nothing outranks MUST_NOT, so the scan stops at the first one.
      if (s == AttributeCachingStrategy.MUST_NOT) {
        strategy = s;
        break;
      }
      if (s == AttributeCachingStrategy.SHOULD) strategy = s;
    }
    myCachingStrategy = strategy;
  }

  /**
   * @throws IllegalArgumentException for no loaders, or loaders that cannot be read row by row (aggregates...)
   */
  @NotNull
  @SuppressWarnings("unchecked")
  public static <T> AttributeLoader<T> create(@NotNull AttributeSpec<T> spec, @Nullable List<? extends AttributeLoader<T>> loaders) {
    // Null and empty are rejected alike.
    if (loaders == null || loaders.isEmpty()) throw new IllegalArgumentException("empty or null loaders");
    // A single loader is returned unwrapped and keeps its own kind, even if it cannot be read row
    // by row.
    if (loaders.size() == 1) return loaders.get(0);
    // One loader of another kind is enough to send all of them, item loaders included, down the
    // single-row path.
    boolean allItem = true;
    for (AttributeLoader<T> loader : loaders) {
      if (!(loader instanceof ItemAttributeLoader)) allItem = false;
    }
    // The unchecked cast holds because every element was checked to be an ItemAttributeLoader.
    if (allItem) return new ItemComposite<>(spec, (List<ItemAttributeLoader<T>>) loaders);
    List<SingleRowAttributeLoader<T>> rowLoaders = new ArrayList<>();
    for (AttributeLoader<T> loader : loaders) {
      // Item loaders are adapted too, so they keep their place in the first-defined-value order.
      rowLoaders.add(AttributeLoaderAdapter.adapt(loader, SingleRowAttributeLoader.class));
    }
    return new SingleRowComposite<>(spec, rowLoaders);
  }

  @NotNull
  public AttributeSpec<T> getAttributeSpec() {
    return mySpec;
  }

  @NotNull
  public List<L> getLoaders() {
    return myLoaders;
  }

  @NotNull
  @Override
  public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    // A fresh set each call. A loader returning null counts as having no dependencies.
    Set<AttributeSpec<?>> r = new HashSet<>();
    for (L loader : myLoaders) {
      Set<? extends AttributeSpec<?>> d = loader.getAttributeDependencies();
      if (d != null) r.addAll(d);
    }
    return r;
  }

  @NotNull
  @Override
  public Set<AttributeContextDependency> getContextDependencies() {
    // Union over all loaders, built in an EnumSet because the dependencies are enum constants.
    Set<AttributeContextDependency> r = EnumSet.noneOf(AttributeContextDependency.class);
    for (L loader : myLoaders) {
      Set<AttributeContextDependency> d = loader.getContextDependencies();
      if (d != null) r.addAll(d);
    }
    return r;
  }

  @NotNull
  @Override
  public AttributeCachingStrategy getCachingStrategy() {
    return myCachingStrategy;
  }

  @Override
  public String toString() {
    return "composite(" + mySpec + ")" + myLoaders;
  }

  /**
   * Each item is served by the first loader, in list order, that supports its item type. Later
   * loaders for the same type are never asked for it.
   */
  private static final class ItemComposite<T> extends CompositeAttributeLoader<T, ItemAttributeLoader<T>> implements ItemAttributeLoader<T> {
    ItemComposite(@NotNull AttributeSpec<T> spec, @NotNull List<ItemAttributeLoader<T>> loaders) {
      super(spec, loaders);
    }

    @Nullable
    private ItemAttributeLoader<T> loaderFor(@NotNull String itemType) {
      for (ItemAttributeLoader<T> loader : myLoaders) {
        if (loader.isItemTypeSupported(itemType)) return loader;
      }
      return null;
    }

    public boolean isItemTypeSupported(@NotNull String itemType) {
      return loaderFor(itemType) != null;
    }

    @Override
    public void preload(@NotNull Collection<ItemIdentity> itemIds, @NotNull AttributeContext context) {
      // Each loader preloads only the items it will answer for, and loaders left with none are not
      // called. Items of unsupported types are preloaded by nobody.
      for (ItemAttributeLoader<T> loader : myLoaders) {
        List<ItemIdentity> own = new ArrayList<>();
        for (ItemIdentity itemId : itemIds) {
          if (loaderFor(itemId.getItemType()) == loader) own.add(itemId);
        }
        if (!own.isEmpty()) loader.preload(own, context);
      }
    }

    @Nullable
    public AttributeValue<T> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      ItemAttributeLoader<T> loader = loaderFor(itemId.getItemType());
      // An unsupported type gives undefined, not null.
      return loader == null ? AttributeValue.undefined() : loader.loadValue(itemId, context);
    }
  }

  /**
   * Every loader may answer for any row. Loaders are asked in list order until one gives a defined
   * value.
   */
  private static final class SingleRowComposite<T> extends CompositeAttributeLoader<T, SingleRowAttributeLoader<T>>
    implements SingleRowAttributeLoader<T>
  {
    SingleRowComposite(@NotNull AttributeSpec<T> spec, @NotNull List<SingleRowAttributeLoader<T>> loaders) {
      super(spec, loaders);
    }

    @Override
    public void preload(@NotNull LongSet rowIds, @NotNull ItemForest forest, @NotNull AttributeContext context) {
      // Every loader preloads all rows, since any of them may be the one that answers.
      for (SingleRowAttributeLoader<T> loader : myLoaders) loader.preload(rowIds, forest, context);
    }

    @Override
    public boolean isWholeForestDependent() {
      // The composite depends on the whole forest as soon as one loader does.
      for (SingleRowAttributeLoader<T> loader : myLoaders) {
        if (loader.isWholeForestDependent()) return true;
      }
      return false;
    }

    @Nullable
    public AttributeValue<T> loadValue(@NotNull StructureRow row, @NotNull SingleRowAttributeContext context) {
      AttributeValue<T> last = null;
      for (SingleRowAttributeLoader<T> loader : myLoaders) {
        AttributeValue<T> value = loader.loadValue(row, context);
        // The first defined value wins, and the loaders after it are not called.
        if (value != null && value.isDefined()) return value;
        if (value != null) last = value;
      }
      // With no defined value, the non-null value from the latest loader that returned one is
      // passed on. Only when all returned null is plain undefined given.
      return last == null ? AttributeValue.undefined() : last;
    }
  }
}
