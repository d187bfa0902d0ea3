package com.almworks.jira.structure.api.attribute.loader;

/**
 * What besides the row and its item a loader's values depend on; values are cached per these.
 */
public enum AttributeContextDependency {
  /** The user who loads the values. */
  USER,
  /**
   * These cover values formatted for the user's locale or time zone.
   */
  USER_LOCALE,
  USER_TIMEZONE,
  /** The structure that the forest is from. */
  STRUCTURE,
  /**
   * This covers values that change with the time of loading.
   */
  CURRENT_TIME,
  /** Items other than the row's own, reported with addTrail. */
  TRAIL
}
