package com.almworks.jira.structure.api2g.attribute.loader;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.util.La;

import org.jetbrains.annotations.Nullable;

/**
 * <p>
 *   An {@link AttributeLoader} that converts the dependency attribute value using a {@link La}.
 * </p>
 *
 * @param <T> the type of the resulting attribute
 * @param <D> the type of the dependency attribute
 */
public class LaDerivedAttributeLoader<T, D> extends DerivedAttributeLoader<T, D> {
  private final La<? super D, ? extends T> myLa;
  private final AttributeCachingStrategy myCachingStrategy;

  public LaDerivedAttributeLoader(AttributeSpec<T> spec, AttributeSpec<? extends D> dependency, La<? super D, ? extends T> la) {
    super(spec, dependency);
    myLa = la;
    // The caching strategy is guessed once from the spec at construction, not for each value.
    myCachingStrategy = AttributeCachingStrategy.guessCachingStrategy(spec);
  }

  @Override
  protected T getValue(@Nullable D value, AttributeLoader.Context context) {
    // The function receives null when the dependency is defined but null, so it must accept null
    // input.
    return myLa.apply(value);
  }

  @Override
  public AttributeCachingStrategy getCachingStrategy() {
    return myCachingStrategy;
  }
}
