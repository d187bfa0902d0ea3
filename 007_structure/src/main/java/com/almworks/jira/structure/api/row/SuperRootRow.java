package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.item.ItemIdentity;

/**
 * The imaginary row above all roots of a forest, for calculations that aggregate over the whole forest.
 */
public final class SuperRootRow extends ShallowRow {
  public static final long SUPER_ROOT_ROW_ID = Long.MAX_VALUE;
  public static final ItemIdentity SUPER_ROOT_ITEM = ItemIdentity.longId("com.almworks.jira.structure:type-super-root", 0);
  /**
   * Declared after the two constants its constructor reads, so both are set when it runs.
   */
  public static final SuperRootRow SUPER_ROOT_ROW = new SuperRootRow();

  private SuperRootRow() {
    super(SUPER_ROOT_ROW_ID, SUPER_ROOT_ITEM, 0);
  }
}
