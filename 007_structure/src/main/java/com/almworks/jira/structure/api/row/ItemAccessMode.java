package com.almworks.jira.structure.api.row;

/**
 * How a row's item is to be accessed when the row is read.
 */
public enum ItemAccessMode {
  /** The item is resolved and checked for the current user's access. */
  NORMAL_ACCESS,
  /** The item is resolved without checking access. */
  SKIP_ACCESS_CHECK,
  /** Only the row's identity is needed; the item is neither resolved nor checked. */
  ITEM_NOT_NEEDED
}
