package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A persistent row: the item it shows (type, and a numeric or a string id) and its semantics.
 */
@Preload
@Table(RowAO.TABLE)
public interface RowAO extends Entity {
  String TABLE = "ROW";

  String ITEM_TYPE = "C_ITEM_TYPE";
  String ITEM_LONG_ID = "C_ITEM_LONG_ID";
  String ITEM_STRING_ID = "C_ITEM_STRING_ID";
  String SEMANTICS = "C_SEMANTICS";

  @Accessor(ITEM_TYPE) @NotNull @Indexed int getItemType();

  /**
   * An item has either a numeric or a string id, so both are nullable; both are indexed.
   */
  @Accessor(ITEM_LONG_ID) @Indexed Long getItemLongId();

  @Accessor(ITEM_STRING_ID) @StringLength(190) @Indexed String getItemStringId();

  /**
   * Required.
   */
  @Accessor(SEMANTICS) @NotNull long getSemantics();
}
