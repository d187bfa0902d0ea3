package com.almworks.jira.structure.api.attribute.loader.delegate;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A loader that takes its spec and dependencies from another loader.
 */
public abstract class DelegatingAttributeLoader<T, L extends AttributeLoader<T>> implements AttributeLoader<T> {
  /**
   * Only spec, dependencies and caching are taken from the delegate. Subclasses supply the loading
   * through delegate().
   */
  @NotNull
  private final L myDelegate;

  protected DelegatingAttributeLoader(@NotNull L delegate) {
    myDelegate = delegate;
  }

  @NotNull
  protected L delegate() {
    return myDelegate;
  }

  @NotNull
  public AttributeSpec<T> getAttributeSpec() {
    return myDelegate.getAttributeSpec();
  }

  /**
   * Passed on as is, null included. Unlike the composite, null is not replaced by an empty set.
   */
  @Nullable
  public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    return myDelegate.getAttributeDependencies();
  }

  @Nullable
  public Set<AttributeContextDependency> getContextDependencies() {
    return myDelegate.getContextDependencies();
  }

  @Nullable
  public AttributeCachingStrategy getCachingStrategy() {
    // Null from the delegate is returned unchanged.
    return myDelegate.getCachingStrategy();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myDelegate + ")";
  }
}
