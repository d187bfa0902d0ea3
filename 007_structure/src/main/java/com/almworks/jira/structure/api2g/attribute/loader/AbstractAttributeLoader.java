package com.almworks.jira.structure.api2g.attribute.loader;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 *   An abstract {@link AttributeLoader} implementation that keeps the attribute specification.
 * </p>
 *
 * <p>
 *   You should consider extending this class when implementing your own
 *   {@link AttributeLoader}s.
 * </p>
 *
 * @see AbstractForestIndependentAttributeLoader
 */
public abstract class AbstractAttributeLoader<A> implements AttributeLoader<A> {
  /**
   * Set once at construction and never reassigned; null is stored as given.
   */
  protected final AttributeSpec<A> mySpec;

  protected AbstractAttributeLoader(AttributeSpec<A> spec) {
    mySpec = spec;
  }

  /**
   * Final, so a subclass cannot report a spec other than the one it was built with.
   */
  public final AttributeSpec<A> getAttributeSpec() {
    return mySpec;
  }

  /** A loader reads no other attributes unless it says so. */
  @NotNull
  public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    return Collections.emptySet();
  }
}
