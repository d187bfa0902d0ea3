package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import org.jetbrains.annotations.Nullable;

/**
 * Whether values of a loader may be kept in the value cache.
 */
public enum AttributeCachingStrategy {
  /** Cache values: they are costly to load. */
  SHOULD,
  /** Cache values if it suits the cache. */
  MAY,
  /** Better not cache: values are cheap to load. */
  SHOULD_NOT,
  /** Never cache: values would not be correct later. */
  MUST_NOT;

  /** The strategy for a loader that does not say: values in parameterless formats may be cached. */
  public static AttributeCachingStrategy guessCachingStrategy(@Nullable AttributeSpec<?> spec) {
    // Returns MAY for every spec, including null, so a loader that names no strategy may be
    // cached.
    return MAY;
  }
}
