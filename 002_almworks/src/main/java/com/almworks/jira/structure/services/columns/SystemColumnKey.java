package com.almworks.jira.structure.services.columns;

/**
 * Keys of objects that {@link ColumnUtils} caches in an {@link com.almworks.jira.structure.api.column.AttributeContext}.
 */
public enum SystemColumnKey {
  /**
   * A mutable Set&lt;String&gt; which holds keys that have thrown exceptions.
   */
  THROWN_EXCEPTION_KEYS,

  /**
   * The ID of the "Anonymous" avatar image.
   */
  ANONYMOUS_AVATAR_ID,

  /**
   * A Collection&lt;ExportRenderer&gt; of renderers
   */
  MULTIPLE_RENDERERS,

  /** NavigableFields accessible by the current user */
  NAVIGABLE_FIELDS
}
