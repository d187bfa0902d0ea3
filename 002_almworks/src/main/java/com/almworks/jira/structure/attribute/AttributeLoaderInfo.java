package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ForestDependencyType;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.RowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.composition.AttributeLoaderAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An attribute loader in the dependency graph that the assembler builds: the loader with the infos
 * of the attributes it depends on, and what follows from both: whether its values may be cached,
 * whether they are kept per item or per row, how they depend on the forest, which context values
 * the loader may read. Immutable once built, so it may be shared between loads (see
 * {@link AttributeLoaderCache}).
 */
public final class AttributeLoaderInfo<T> {
  private static final Logger logger = LoggerFactory.getLogger(AttributeLoaderInfo.class);

  private final AttributeLoader<T> myLoader;
  private final List<AttributeLoaderInfo<?>> myDependencies;
  private final AttributeCachingStrategy myCachingStrategy;
  private final Set<AttributeContextDependency> myContextDependencies;
  private final Set<ForestDependency> myForestDependencies;
  private final boolean myStoredInItemCache;
  private final boolean mySensitive;
  private final boolean myLoaderCacheable;
  /**
   * A long, because shared nodes counted once per parent grow fast with depth. A chain of n
   * levels, each depending twice on the same next node, gives 2^n - 1.
   */
  private final long myDependencyTreeSize;

  private AttributeLoaderInfo(Builder<T> builder) {
    myLoader = builder.myLoader;
    // Copied, so changes to the builder after build do not reach this info.
    myDependencies = Collections.unmodifiableList(new ArrayList<>(builder.myDependencies));
    mySensitive = builder.mySensitive;
    myLoaderCacheable = builder.myLoaderCacheable;

    Set<AttributeContextDependency> contextDependencies = EnumSet.noneOf(AttributeContextDependency.class);
    Set<AttributeContextDependency> declared = myLoader.getContextDependencies();
    // The loader may declare null, which counts as no dependencies. Values the provider was seen
    // to read are merged in next.
    if (declared != null) contextDependencies.addAll(declared);
    contextDependencies.addAll(builder.myContextDependencies);
    myContextDependencies = Collections.unmodifiableSet(contextDependencies);

    AttributeCachingStrategy strategy = myLoader.getCachingStrategy();
    // When the loader gives no strategy, one is guessed from the spec.
    if (strategy == null) strategy = AttributeCachingStrategy.guessCachingStrategy(myLoader.getAttributeSpec());
    // This node plus each dependency's whole tree. For example, A over B and C, both over D, gives
    // 1 + 2 + 2 = 5.
    long treeSize = 1;
    // Stays true with no dependencies; one per-row dependency makes it false.
    boolean itemDependenciesOnly = true;
    Set<ForestDependency> forestDependencies = EnumSet.noneOf(ForestDependency.class);
    for (AttributeLoaderInfo<?> dependency : myDependencies) {
      // caching strategy MUST_NOT is propagated up the tree
      if (dependency.myCachingStrategy == AttributeCachingStrategy.MUST_NOT && strategy != AttributeCachingStrategy.MUST_NOT) {
        // Only SHOULD is warned about; any other strategy is changed to MUST_NOT silently.
        if (strategy == AttributeCachingStrategy.SHOULD) {
          logger.warn("possible performance issue: conflicting caching strategies: " + myLoader.getAttributeSpec() + " has " +
            strategy + ", depends on " + dependency.getSpec() + " which has " + dependency.myCachingStrategy);
        }
        strategy = AttributeCachingStrategy.MUST_NOT;
      }
      treeSize += dependency.myDependencyTreeSize;
      itemDependenciesOnly &= dependency.myStoredInItemCache;
      // Inherited: a row value depends on the forest in every way its inputs do.
      forestDependencies.addAll(dependency.myForestDependencies);
    }
    myCachingStrategy = strategy;
    myDependencyTreeSize = treeSize;
    // item loaders, and derived loaders over item attributes only, are calculated per item
    myStoredInItemCache = myLoader instanceof ItemAttributeLoader
      || (myLoader instanceof DerivedAttributeLoader && itemDependenciesOnly);
    // Only values kept per row gain forest dependencies of their own. The loader type adds at most
    // one, and whole-forest dependence may add another.
    if (!myStoredInItemCache) {
      ForestDependencyType type = ForestDependencyType.getType(myLoader);
      // Any other dependency type adds nothing here.
      if (type == ForestDependencyType.AGGREGATE) forestDependencies.add(ForestDependency.AGGREGATE);
      else if (type == ForestDependencyType.PROPAGATE) forestDependencies.add(ForestDependency.PROPAGATE);
      else if (type == ForestDependencyType.SCANNING) forestDependencies.add(ForestDependency.SCANNING);
      if (myLoader instanceof RowAttributeLoader && ((RowAttributeLoader<?>) myLoader).isWholeForestDependent()) {
        forestDependencies.add(ForestDependency.WHOLE_FOREST);
      }
    }
    myForestDependencies = Collections.unmodifiableSet(forestDependencies);
  }

  @NotNull
  public AttributeLoader<T> getLoader() {
    return myLoader;
  }

  @NotNull
  public AttributeSpec<T> getSpec() {
    return myLoader.getAttributeSpec();
  }

  /** The infos of the attributes the loader depends on, in the order they were added. */
  @NotNull
  public List<AttributeLoaderInfo<?>> getDependencies() {
    return myDependencies;
  }

  public boolean hasDirectDependency(@NotNull AttributeSpec<?> spec) {
    for (AttributeLoaderInfo<?> dependency : myDependencies) {
      // Direct only: a spec deeper in the tree gives false.
      if (dependency.getSpec().equals(spec)) return true;
    }
    return false;
  }

  /** The number of nodes of the dependency tree, this one included; a dependency shared by two parents counts twice. */
  public long getDependencyTreeSize() {
    return myDependencyTreeSize;
  }

  /** The context values (user, locale, time...) the loader declares or its provider was seen to read. */
  @NotNull
  public Set<AttributeContextDependency> getContextDependencies() {
    return myContextDependencies;
  }

  /** @throws IllegalStateException if the loader reads a context value it did not declare */
  public void checkContextDependency(@NotNull AttributeContextDependency dependency) {
    // Checks the merged set, so a value the provider was seen to read counts as declared.
    if (!myContextDependencies.contains(dependency)) {
      throw new IllegalStateException("loader " + myLoader + " of " + getSpec() + " does not declare context dependency " + dependency);
    }
  }

  @NotNull
  public AttributeCachingStrategy getCachingStrategy() {
    return myCachingStrategy;
  }

  /** Values may be kept in the value cache unless the loader, or one it depends on, must not be cached. */
  public boolean isCachingAllowed() {
    return myCachingStrategy != AttributeCachingStrategy.MUST_NOT;
  }

  /** A cached state (values and dependency trails) is kept when values are cached or the loader records trails. */
  public boolean hasCachedState() {
    return isCachingAllowed() || myContextDependencies.contains(AttributeContextDependency.TRAIL);
  }

  /** Values are calculated per item (item loaders, derived loaders over item attributes), else per row. */
  public boolean isStoredInItemCache() {
    return myStoredInItemCache;
  }

  /** Only item loaders and single-row loaders may read the item of a row; multi-row loaders read values of other attributes. */
  public boolean isItemAccessAllowed() {
    return myLoader instanceof ItemAttributeLoader || myLoader instanceof SingleRowAttributeLoader;
  }

  /** How the row values depend on the forest, with the dependencies of the attributes it depends on; empty for item attributes. */
  @NotNull
  public Set<ForestDependency> getForestDependencies() {
    return myForestDependencies;
  }

  public boolean isSensitive() {
    return mySensitive;
  }

  /**
   * Whether an outdated value must be calculated again even when nothing it was calculated from has changed since:
   * a value that reads the current time, or items beyond its dependencies (its trail).
   */
  public boolean isPrevalidationDisabled() {
    return myContextDependencies.contains(AttributeContextDependency.CURRENT_TIME)
      || myContextDependencies.contains(AttributeContextDependency.TRAIL);
  }

  /** Whether the info may be kept for later loads: its provider read no context value while making the loader. */
  public boolean isLoaderCacheable() {
    return myLoaderCacheable;
  }

  /** The dependency tree, one line a node, for the logs. */
  @NotNull
  public String getDiagnostics() {
    StringBuilder r = new StringBuilder();
    appendDiagnostics(r, "");
    return r.toString();
  }

  private void appendDiagnostics(StringBuilder r, String indent) {
    r.append(indent).append(this).append(" loader=").append(myLoader).append('\n');
    for (AttributeLoaderInfo<?> dependency : myDependencies) {
      // A dependency shared by two parents is printed under each of them, just as the tree size
      // counts it.
      dependency.appendDiagnostics(r, indent + "  ");
    }
  }

  /** Unchecked cast of this same instance; the assert checks that the spec matches. */
  @SuppressWarnings("unchecked")
  public <R> AttributeLoaderInfo<R> cast(AttributeSpec<R> spec) {
    // Checked only when assertions are on; otherwise a wrong spec is not caught here.
    assert getSpec().equals(spec) : spec + " " + getSpec();
    return (AttributeLoaderInfo<R>) this;
  }

  @Override
  public String toString() {
    // A context part appears only when there are context dependencies, and forest dependencies
    // appear only for row values.
    return getSpec() + ":" + (myStoredInItemCache ? "item" : "forest" + myForestDependencies) + ",cache(" + myCachingStrategy + ")"
      + (myContextDependencies.isEmpty() ? "" : ",ctx" + myContextDependencies) + (mySensitive ? ",sensitive" : "");
  }

  /** Collects a loader with the infos of its dependencies (resolved by the assembler in between), then builds the info. */
  public static final class Builder<T> {
    /**
     * Not final, because build may replace the loader with an adapted one.
     */
    private AttributeLoader<T> myLoader;
    private final List<AttributeLoaderInfo<?>> myDependencies = new ArrayList<>();
    private final Set<AttributeContextDependency> myContextDependencies = EnumSet.noneOf(AttributeContextDependency.class);
    private boolean mySensitive;
    /**
     * Cacheable unless the assembler finds that the provider read a context value.
     */
    private boolean myLoaderCacheable = true;

    public Builder(@NotNull AttributeLoader<T> loader) {
      myLoader = loader;
    }

    /** The specs the loader depends on, each of which the assembler resolves and adds with {@link #addDependency}. */
    public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
      return myLoader.getAttributeDependencies();
    }

    public void addDependency(@NotNull AttributeLoaderInfo<?> dependency) {
      myDependencies.add(dependency);
    }

    public void addContextDependencies(@NotNull Collection<AttributeContextDependency> dependencies) {
      // These are merged with the loader's declared dependencies when the info is built.
      myContextDependencies.addAll(dependencies);
    }

    public void setSensitivity(boolean sensitive) {
      mySensitive = sensitive;
    }

    public void setLoaderCacheable(boolean loaderCacheable) {
      myLoaderCacheable = loaderCacheable;
    }

    @NotNull
    public AttributeLoaderInfo<T> build() {
      // an item loader that reads a row attribute (e.g. one of several item types' loaders) is calculated per row
      if (myLoader instanceof ItemAttributeLoader && myDependencies.stream().anyMatch(d -> !d.isStoredInItemCache())) {
        // Adapted before the info is made, so the constructor sees a single-row loader and keeps
        // its values per row.
        myLoader = AttributeLoaderAdapter.adapt(myLoader, SingleRowAttributeLoader.class);
      }
      return new AttributeLoaderInfo<>(this);
    }
  }
}
