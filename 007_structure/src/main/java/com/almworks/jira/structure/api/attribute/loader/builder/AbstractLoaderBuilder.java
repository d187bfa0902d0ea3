package com.almworks.jira.structure.api.attribute.loader.builder;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What every loader builder sets: the spec, the caching strategy, the context and attribute dependencies.
 */
public abstract class AbstractLoaderBuilder<T, B extends AbstractLoaderBuilder<T, B>> {
  /**
   * This stays null until spec is called. Building without it fails in requireSpec.
   */
  protected AttributeSpec<T> mySpec;
  protected AttributeCachingStrategy myCachingStrategy;
  protected final Set<AttributeContextDependency> myContextDependencies = EnumSet.noneOf(AttributeContextDependency.class);
  protected final Set<AttributeSpec<?>> myDependencies = new LinkedHashSet<>();
  /**
   * By default, no item makes every value stale.
   */
  protected TrailItemSet myGlobalTrail = TrailItemSet.None.NONE;

  @SuppressWarnings("unchecked")
  protected B self() {
    // The unchecked cast holds only while each subclass passes itself as B, which keeps the
    // subclass type through chained calls.
    return (B) this;
  }

  @SuppressWarnings("unchecked")
  public B spec(@NotNull AttributeSpec<? extends T> spec) {
    // A spec of a subtype of T is stored as AttributeSpec<T>.
    mySpec = (AttributeSpec<T>) spec;
    return self();
  }

  public B cachingStrategy(@Nullable AttributeCachingStrategy strategy) {
    myCachingStrategy = strategy;
    return self();
  }

  public B contextDependency(@NotNull AttributeContextDependency dependency) {
    myContextDependencies.add(dependency);
    return self();
  }

  /**
   * The set holds each dependency once, so repeats are dropped; a call with no arguments changes
   * nothing.
   */
  public B contextDependencies(AttributeContextDependency... dependencies) {
    Collections.addAll(myContextDependencies, dependencies);
    return self();
  }

  /** Items whose change makes every value of the loader stale. */
  public B globalTrail(@NotNull TrailItemSet trail) {
    myGlobalTrail = trail;
    return self();
  }

  /** The loader with what was set. */
  @NotNull
  public abstract AttributeLoader<T> build();

  @NotNull
  protected AttributeSpec<T> requireSpec() {
    if (mySpec == null) throw new IllegalStateException("attribute spec is not set");
    return mySpec;
  }

  /** Base of the loaders that builders make. */
  protected abstract static class BuiltLoader<T> {
    @NotNull
    protected final AttributeSpec<T> mySpec;
    @Nullable
    protected final AttributeCachingStrategy myCachingStrategy;
    @NotNull
    protected final Set<AttributeContextDependency> myContextDependencies;
    @NotNull
    protected final Set<AttributeSpec<?>> myDependencies;
    @NotNull
    protected final TrailItemSet myGlobalTrail;

    protected BuiltLoader(@NotNull AbstractLoaderBuilder<T, ?> builder) {
      // A missing spec fails here, when the loader is built, not when setters are called.
      mySpec = builder.requireSpec();
      myCachingStrategy = builder.myCachingStrategy;
      // An empty set becomes the shared empty set. Otherwise the values are copied, so the builder
      // can be changed or reused after build without affecting this loader.
      myContextDependencies = builder.myContextDependencies.isEmpty() ? Collections.emptySet()
        : Collections.unmodifiableSet(EnumSet.copyOf(builder.myContextDependencies));
      // The copy keeps the order in which dependencies were first added.
      myDependencies = Collections.unmodifiableSet(new LinkedHashSet<>(builder.myDependencies));
      myGlobalTrail = builder.myGlobalTrail;
    }

    @NotNull
    public TrailItemSet getGlobalTrail() {
      return myGlobalTrail;
    }

    @NotNull
    public AttributeSpec<T> getAttributeSpec() {
      return mySpec;
    }

    @Nullable
    public AttributeCachingStrategy getCachingStrategy() {
      return myCachingStrategy;
    }

    @NotNull
    public Set<AttributeContextDependency> getContextDependencies() {
      return myContextDependencies;
    }

    @NotNull
    public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
      return myDependencies;
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + "(" + mySpec + ")";
    }
  }
}
