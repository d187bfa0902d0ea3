package com.almworks.jira.structure.api2g.attribute.loader;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.atlassian.annotations.PublicApi;

/**
 * Whether the values of an attribute may, should or must not be cached.
 */
@PublicApi
public enum AttributeCachingStrategy {
  MAY,
  SHOULD,
  MUST_NOT;

  /**
   * Caching strategy for a value derived from another attribute's value: the derivation is a plain
   * function of that value, so it is cheap to repeat and caching is optional.
   */
  public static AttributeCachingStrategy guessCachingStrategy(AttributeSpec<?> spec) {
    // The spec is not read, so any spec, even null, gives MAY.
    return MAY;
  }
}
